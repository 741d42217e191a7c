package app.calbetia;

/**
 * Keys under which data maps and values are registered.
 */
final class Keys {
  /**
   * The node map giving each node's group.
   */
  static final Object GROUP_KEY = "app.calbetia.Keys.GROUP_KEY";
  /**
   * The target edge of a span.
   */
  static final Object TARGET = "app.calbetia.Keys.TARGET";

  private Keys() {
  }
}
