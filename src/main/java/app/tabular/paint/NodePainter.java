package app.tabular.paint;

import app.nodes.GraphObject;

import java.awt.Color;
import java.awt.Stroke;

/**
 * The strokes and colours a part of a table node is painted with, plain and highlighted; a null
 * value means that part is not drawn.
 */
public interface NodePainter {
  Stroke getStroke(GraphObject no);

  Color getColor(GraphObject no);

  Color getBorderColor(GraphObject no);

  Stroke getBorderStroke(GraphObject no);

  Color getHighlightColor(GraphObject no);

  Color getHighlightBorderColor(GraphObject no);
}
