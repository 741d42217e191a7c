package app.nodes;

/**
 * Something placed at a point that can be moved; its model is what it stands for.
 */
public interface PositionedElement {
  Object getModel();

  void setLocation(double x, double y);
}
