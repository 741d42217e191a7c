package com.intellij.openapi.graph.layout;

/**
 * The route of an edge.
 */
public interface EdgeLayout {
}
