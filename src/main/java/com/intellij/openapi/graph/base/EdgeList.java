package com.intellij.openapi.graph.base;

/**
 * A list of edges.
 */
public interface EdgeList extends YList {
}
