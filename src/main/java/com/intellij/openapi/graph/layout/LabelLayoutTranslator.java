/*
 * Declares paired getter and setter flags for a label-translating stage: auto-flipping, resetting
 * node and edge label orientation, writing back node and edge labels and their relative locations,
 * and translating node and edge labels.
 */
package com.intellij.openapi.graph.layout;

/**
 * A stage with the settings for taking in and writing back label layouts.
 */
public interface LabelLayoutTranslator extends LayoutStage {
  boolean isAutoFlippingEnabled();

  void setAutoFlippingEnabled(boolean b);

  boolean isResettingNodeLabelOrientation();

  void setResettingNodeLabelOrientation(boolean b);

  boolean isResettingEdgeLabelOrientation();

  void setResettingEdgeLabelOrientation(boolean b);

  boolean isWriteBackEdgeLabelsEnabled();

  void setWriteBackEdgeLabelsEnabled(boolean b);

  boolean isWriteBackRelativeEdgeLabelLocationEnabled();

  void setWriteBackRelativeEdgeLabelLocationEnabled(boolean b);

  boolean isWriteBackNodeLabelsEnabled();

  void setWriteBackNodeLabelsEnabled(boolean b);

  boolean isWriteBackRelativeNodeLabelLocationEnabled();

  void setWriteBackRelativeNodeLabelLocationEnabled(boolean b);

  boolean isTranslateNodeLabelsEnabled();

  void setTranslateNodeLabelsEnabled(boolean b);

  boolean isTranslateEdgeLabelsEnabled();

  void setTranslateEdgeLabelsEnabled(boolean b);
}
