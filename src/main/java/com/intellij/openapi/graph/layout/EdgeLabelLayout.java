package com.intellij.openapi.graph.layout;

/**
 * The box of an edge label.
 */
public interface EdgeLabelLayout {
}
