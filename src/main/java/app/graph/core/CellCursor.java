/*
 * Steps an index through a list of cells; past the end, ok() is false and cell() throws.
 */
package app.graph.core;

import java.util.List;

/**
 * A cursor over cells.
 */
public class CellCursor {
  private final List cells;
  private int at;

  public CellCursor(List cells) {
    this.cells = cells;
  }

  public boolean ok() {
    return at < cells.size();
  }

  public Cell cell() {
    return (Cell) cells.get(at);
  }

  public void next() {
    at++;
  }
}
