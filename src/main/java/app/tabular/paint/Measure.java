package app.tabular.paint;

/**
 * The margins a table keeps around its rows and columns.
 */
final class Measure {
  double left;
  double top;
  double right;
  double bottom;
}
