package app.util;

/**
 * Tells which objects an iteration keeps.
 */
public interface ObjectFilter {
  boolean accept(Object o);
}
