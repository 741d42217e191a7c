package app.layout.wrap;

/**
 * Keys of the data maps wrapping reads.
 */
public final class WrapKeys {
  /**
   * The node map that flags wrapped nodes.
   */
  public static final Object WRAP_FLAG = "app.layout.wrap.WrapKeys.WRAP_FLAG";
  /**
   * The map of node labels.
   */
  public static final Object LABEL_MAP = "app.layout.wrap.WrapKeys.LABEL_MAP";

  private WrapKeys() {
  }
}
