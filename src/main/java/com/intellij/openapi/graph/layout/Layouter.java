package com.intellij.openapi.graph.layout;

/**
 * Computes a layout of a layout graph.
 */
public interface Layouter {
  boolean canLayout(LayoutGraph graph);

  void doLayout(LayoutGraph graph);
}
