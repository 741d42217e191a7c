package com.intellij.openapi.graph.layout;

/**
 * A stage that picks the layouter per graph.
 */
public interface LayoutMultiplexer extends LayoutStage {
}
