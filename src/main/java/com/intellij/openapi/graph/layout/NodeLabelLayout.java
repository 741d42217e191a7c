package com.intellij.openapi.graph.layout;

/**
 * The box of a node label.
 */
public interface NodeLabelLayout {
}
