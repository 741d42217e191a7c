package app.layout.organic;

/**
 * Keys of the organic layout's data maps.
 */
public final class LayoutKeys {
  /**
   * The node map marking (true) the nodes a layout run may move.
   */
  public static final Object AFFECTED_NODES_KEY = "app.layout.organic.LayoutKeys.AFFECTED_NODES_KEY";

  private LayoutKeys() {
  }
}
