/*
 * Keeps edges in a CoreYList; its cursors are ListCursor.Edges over this same list, and the first,
 * last and array accessors cast the elements to Edge2.
 */
package app.graph;

import java.util.Collection;

/**
 * A list of edges.
 */
public class EdgeUpdate extends CoreYList {
  public EdgeUpdate() {
  }

  public EdgeUpdate(Edge2 e) {
    addLast(e);
  }

  public EdgeUpdate(EdgeCursor c) {
    super(c);
  }

  public EdgeUpdate(Edge2[] edges) {
    super(edges);
  }

  public EdgeUpdate(Collection c) {
    super(c);
  }

  /**
   * The cursor reads the live list, so edges added or removed after it is made show up as it
   * walks.
   */
  public EdgeCursor cursor() {
    return new ListCursor.Edges(this);
  }

  public EdgeCursor edges() {
    return cursor();
  }

  public Edge2 firstEdge() {
    return (Edge2) first();
  }

  public Edge2 lastEdge() {
    return (Edge2) last();
  }

  public Edge2[] toEdgeArray() {
    return (Edge2[]) toArray(new Edge2[size()]);
  }

  /**
   * The edges to bring up to date, as a cursor.
   */
  public EdgeCursor getUpdate() {
    return cursor();
  }
}
