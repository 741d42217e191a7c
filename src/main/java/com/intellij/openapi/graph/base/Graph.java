/*
 * Declares node and edge creation plus the two element counts.
 */
package com.intellij.openapi.graph.base;

/**
 * A directed graph.
 */
public interface Graph {
  Node createNode();

  Edge createEdge(Node source, Node target);

  int nodeCount();

  int edgeCount();
}
