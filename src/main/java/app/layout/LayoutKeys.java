package app.layout;

/**
 * Keys of the layout graph's data maps.
 */
public final class LayoutKeys {
  /**
   * The edge map of the ports (ArrowStyle, relative to the node's centre) where edges leave their
   * sources.
   */
  public static final Object SOURCE_PORTS = "app.layout.LayoutKeys.SOURCE_PORTS";
  /**
   * The edge map of the ports where edges meet their targets.
   */
  public static final Object TARGET_PORTS = "app.layout.LayoutKeys.TARGET_PORTS";

  private LayoutKeys() {
  }
}
