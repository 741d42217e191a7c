package app.layout;

import app.graph.NodeSet;

/**
 * A layout graph seen through a grouping: the nodes that count and the view their boxes are read
 * and written through.
 */
public interface GroupedView {
  NodeSet getGraph();

  LayoutView getView();
}
