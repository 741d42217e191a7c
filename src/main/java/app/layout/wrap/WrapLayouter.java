package app.layout.wrap;

import app.layout.CoreLayouter;

/**
 * A layout wrapper around a core layouter, with a wrap configuration.
 */
public class WrapLayouter extends LayoutWrapper {
  public WrapLayouter(CoreLayouter layouter, WrapConfig config) {
    super(layouter);
    setConfiguration(config);
  }

  /**
   * Whether the wrapper's engine skips laying out the selection.
   */
  public void configure(boolean skipLayout) {
    setSkipLayout(skipLayout);
  }
}
