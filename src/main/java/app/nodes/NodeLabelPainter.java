package app.nodes;

/**
 * Realizer-configuration role: paints the label decorations of a node and gives the handle
 * for a point on them, or null.
 */
public interface NodeLabelPainter {
  NodeHandleBase createHandle(GraphObject node, HandleContext context, double x, double y, HandleOptions options);
}
