package app.layout.wrap;

/**
 * Keys of the data maps a layout wrapper reads: which nodes are sources (a flag), the target each
 * node names and the label each node carries; and the map of selected nodes the engine reads.
 */
public final class ConfigKeys {
  public static final Object SOURCE_KEY = "app.layout.wrap.ConfigKeys.SOURCE_KEY";
  public static final Object TARGET_KEY = "app.layout.wrap.ConfigKeys.TARGET_KEY";
  public static final Object LABEL_KEY = "app.layout.wrap.ConfigKeys.LABEL_KEY";
  public static final Object SELECTED_KEY = "app.layout.wrap.ConfigKeys.SELECTED_KEY";

  private ConfigKeys() {
  }
}
