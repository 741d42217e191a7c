package com.intellij.openapi.graph.layout;

/**
 * A layouter that works around a core layouter.
 */
public interface LayoutStage extends Layouter {
  void setCoreLayouter(Layouter layouter);

  Layouter getCoreLayouter();
}
