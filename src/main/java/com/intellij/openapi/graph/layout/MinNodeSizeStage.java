package com.intellij.openapi.graph.layout;

/**
 * A stage that lays out with nodes of a least size.
 */
public interface MinNodeSizeStage extends LayoutStage {
}
