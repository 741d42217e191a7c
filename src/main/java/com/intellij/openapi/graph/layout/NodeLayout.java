package com.intellij.openapi.graph.layout;

/**
 * The box of a node.
 */
public interface NodeLayout {
}
