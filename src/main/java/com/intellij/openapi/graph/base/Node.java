package com.intellij.openapi.graph.base;

/**
 * A node of a graph.
 */
public interface Node {
}
