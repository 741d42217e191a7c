package com.intellij.openapi.graph.layout;

/**
 * Free space kept around a node.
 */
public interface NodeHalo {
}
