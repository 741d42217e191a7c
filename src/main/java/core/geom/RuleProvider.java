package core.geom;

/**
 * Something with a rectangular extent.
 */
public interface RuleProvider {
  Bounds getBounds();
}
