package com.intellij.openapi.graph.base;

/**
 * A list of the graph library.
 */
public interface YList {
}
