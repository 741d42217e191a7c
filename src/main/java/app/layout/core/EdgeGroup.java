package app.layout.core;

/**
 * A group of darts: a part of a cell.
 */
public class EdgeGroup extends app.graph.core.Cell {
  public EdgeGroup() {
  }
}
