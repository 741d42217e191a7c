package app.util;

/**
 * Tells which objects to accept.
 */
public interface Filter {
  boolean accept(Object o);
}
