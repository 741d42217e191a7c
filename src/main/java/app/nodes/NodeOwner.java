package app.nodes;

import app.treeview.NodePainterRegistry;

/**
 * The link of a node context to where it lives: the canvas that holds its node and the hierarchy
 * of that canvas, when there is one.
 */
public class NodeOwner {
  public Canvas graph;
  public NodePainterRegistry hierarchy;
}
