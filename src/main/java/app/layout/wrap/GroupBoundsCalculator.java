package app.layout.wrap;

import app.graph.Node2;
import app.graph.NodeList;
import app.layout.CoreLayoutGraph;

import java.awt.geom.Rectangle2D;

/**
 * Works out the box of a group node from the nodes in it.
 */
public interface GroupBoundsCalculator {
  Rectangle2D calculateBounds(CoreLayoutGraph graph, Node2 groupNode, NodeList children);
}
