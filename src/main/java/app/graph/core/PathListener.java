package app.graph.core;

import app.graph.Edge2;
import app.graph.EdgeUpdate;

/**
 * Told when an edge has been replaced by a path.
 */
public interface PathListener {
  void pathTraced(Edge2 seed, EdgeUpdate path);
}
