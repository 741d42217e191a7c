package app.graph;

/**
 * Takes a true/false result per key.
 */
public interface ResultSink {
  void setBool(Object key, boolean value);
}
