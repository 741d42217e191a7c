package app.graph;

/**
 * Values kept per key (node, edge or other object). A key with no value reads as null, 0, 0.0 or
 * false.
 */
public interface DataMap extends ResultSink {
  Object get(Object key);

  void set(Object key, Object value);

  /**
   * The same as set.
   */
  void put(Object key, Object value);

  int getInt(Object key);

  void setInt(Object key, int value);

  double getDouble(Object key);

  void setDouble(Object key, double value);

  boolean getBool(Object key);

  void setBool(Object key, boolean value);
}
