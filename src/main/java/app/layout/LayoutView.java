package app.layout;

import java.awt.Rectangle;

/**
 * Layout results by the laid out objects: node boxes, edge routes, the label layouts of nodes
 * (getEdgePorts) and of edges (getNodePorts), and the bounds of it all.
 */
public interface LayoutView {
  NodeLayout2 getBox(Object obj);

  EdgeLayout2 getRoutes(Object obj);

  CoreNodeLabelLayout[] getEdgePorts(Object obj);

  CoreEdgeLabelLayout[] getNodePorts(Object obj);

  Rectangle getBounds();

  /**
   * The box of a node object, as getBox gives it.
   */
  default NodeLayout2 layoutOf(Object obj) {
    return getBox(obj);
  }
}
