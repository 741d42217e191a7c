package app.layout;

/**
 * The box of a node as read by the layout passes: upper-left corner and size.
 */
public interface NodeLayout {
  double x();

  double y();

  double width();

  double height();
}
