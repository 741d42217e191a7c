package app.layout;

/**
 * A layouter built around another one, its layouter.
 */
public abstract class LayoutBase implements CoreLayouter {
  private CoreLayouter layouter;

  public CoreLayouter getLayouter() {
    return layouter;
  }

  public void setLayouter(CoreLayouter layouter) {
    this.layouter = layouter;
  }
}
