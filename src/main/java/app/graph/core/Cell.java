package app.graph.core;

import app.graph.EdgeCursor;
import app.graph.EdgeUpdate;

/**
 * A face of an embedded graph: the darts (directed edges) along its border, in order.
 */
public class Cell {
  final EdgeUpdate darts = new EdgeUpdate();

  public Cell() {
  }

  public void add(app.graph.Edge2 dart) {
    darts.add(dart);
  }

  public EdgeCursor edges() {
    return darts.cursor();
  }
}
