/*
 * Chains two layouters on one graph: the core layouter moves nodes, then the finalizer works on
 * the result. Each stage runs only when it is set and its own canLayout accepts the graph.
 */
package app.layout.sweep;

import app.layout.CoreLayoutGraph;
import app.layout.CoreLayouter;

/**
 * Runs a core layouter, then a finalizer (a {@link SweepFinalizer} to begin with).
 */
public class SweepPipeline implements CoreLayouter {
  private CoreLayouter coreLayouter;
  private CoreLayouter finalizer = new SweepFinalizer();

  public CoreLayouter getCoreLayouter() {
    return coreLayouter;
  }

  public void setCoreLayouter(CoreLayouter coreLayouter) {
    this.coreLayouter = coreLayouter;
  }

  public CoreLayouter getFinalizer() {
    return finalizer;
  }

  /**
   * Always true, because doLayout checks each stage's canLayout itself and skips a stage that
   * refuses the graph instead of failing.
   */
  public boolean canLayout(CoreLayoutGraph graph) {
    return true;
  }

  public void doLayout(CoreLayoutGraph graph) {
    if (coreLayouter != null && coreLayouter.canLayout(graph)) {
      coreLayouter.doLayout(graph);
    }
    if (finalizer != null && finalizer.canLayout(graph)) {
      finalizer.doLayout(graph);
    }
  }
}
