package com.intellij.openapi.graph.layout;

/**
 * Helpers on laid-out graphs.
 */
public interface LayoutTool {
}
