package app.nodes;

import app.graph.Edge2;

/**
 * Tells which edges to keep.
 */
public interface EdgeFilter {
  boolean accept(Edge2 edge);
}
