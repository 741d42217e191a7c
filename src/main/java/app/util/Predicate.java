package app.util;

/**
 * A test on objects.
 */
public interface Predicate {
  boolean test(Object o);
}
