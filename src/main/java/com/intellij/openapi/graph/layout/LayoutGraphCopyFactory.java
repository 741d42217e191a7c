/*
 * Declares how a graph copy is built: createGraph makes the target graph, copyNode and copyEdge
 * add elements to a given graph, and preCopyGraphData and postCopyGraphData handle graph-wide
 * data.
 */
package com.intellij.openapi.graph.layout;

/**
 * Makes the parts of a graph copy.
 */
public interface LayoutGraphCopyFactory {
  com.intellij.openapi.graph.base.Node copyNode(com.intellij.openapi.graph.base.Graph graph, com.intellij.openapi.graph.base.Node node);

  /**
   * Takes the endpoint nodes in the target graph along with the edge being copied.
   */
  com.intellij.openapi.graph.base.Edge copyEdge(com.intellij.openapi.graph.base.Graph graph, com.intellij.openapi.graph.base.Node source, com.intellij.openapi.graph.base.Node target, com.intellij.openapi.graph.base.Edge edge);

  com.intellij.openapi.graph.base.Graph createGraph();

  void preCopyGraphData(com.intellij.openapi.graph.base.Graph source, com.intellij.openapi.graph.base.Graph target);

  void postCopyGraphData(com.intellij.openapi.graph.base.Graph source, com.intellij.openapi.graph.base.Graph target, java.util.Map nodeMap, java.util.Map edgeMap);

  /**
   * A copy factory for hierarchic graphs.
   */
  interface HierarchicGraphCopyFactory {
  }
}
