package app.layout;

/**
 * Something placed along one axis at a position.
 */
class LayoutItem {
  double position;
  final Object item;

  LayoutItem(Object item, double position) {
    this.item = item;
    this.position = position;
  }
}
