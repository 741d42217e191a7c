package com.intellij.openapi.graph.base;

/**
 * An edge of a graph.
 */
public interface Edge {
}
