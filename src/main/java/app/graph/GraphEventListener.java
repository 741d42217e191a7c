package app.graph;

/**
 * Told of structural changes of a graph.
 */
public interface GraphEventListener {
  void onGraphEvent(GraphEvent e);
}
