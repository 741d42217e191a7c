package app.layout;

import app.geom.RouteEdge;
import app.geom.RouteNode;

/**
 * A place for an edge label: its box (upper-left corner and size), its place along the edge, the
 * label, and whether it stays where it is.
 */
public class EdgeRoute {
  private final RouteEdge location;
  private final RouteNode size;
  private final RouteEnd end;
  private final CoreEdgeLabelLayout label;
  private final boolean fixed;

  public EdgeRoute(RouteEdge location, RouteNode size, RouteEnd end, CoreEdgeLabelLayout label, boolean fixed) {
    this.location = location;
    this.size = size;
    this.end = end;
    this.label = label;
    this.fixed = fixed;
  }

  public RouteEdge getLocation() {
    return location;
  }

  public RouteNode getSize() {
    return size;
  }

  public RouteEnd getEnd() {
    return end;
  }

  public CoreEdgeLabelLayout getLabel() {
    return label;
  }

  public boolean isFixed() {
    return fixed;
  }
}
