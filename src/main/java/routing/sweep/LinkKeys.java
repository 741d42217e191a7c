package routing.sweep;

/**
 * Keys under which a graph keeps the binders of link edges at their source and target.
 */
final class LinkKeys {
  static final Object SOURCE = "routing.sweep.LinkKeys.SOURCE";
  static final Object TARGET = "routing.sweep.LinkKeys.TARGET";

  private LinkKeys() {
  }
}
