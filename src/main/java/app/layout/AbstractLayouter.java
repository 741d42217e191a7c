package app.layout;

/**
 * A layouter that can hand the graph to a fallback layouter.
 */
public abstract class AbstractLayouter implements CoreLayouter {
  private CoreLayouter fallbackLayouter;

  public CoreLayouter getFallbackLayouter() {
    return fallbackLayouter;
  }

  public void setFallbackLayouter(CoreLayouter fallbackLayouter) {
    this.fallbackLayouter = fallbackLayouter;
  }
}
