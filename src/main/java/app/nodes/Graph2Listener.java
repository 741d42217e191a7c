package app.nodes;

/**
 * Told of property changes in a canvas.
 */
public interface Graph2Listener {
  void onGraph2DEvent(Graph2Event ev);
}
