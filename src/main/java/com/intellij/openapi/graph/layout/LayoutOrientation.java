package com.intellij.openapi.graph.layout;

/**
 * The main direction of a layout.
 */
public interface LayoutOrientation {
}
