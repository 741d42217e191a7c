package app.graph;

/**
 * A data map that binds values to edges.
 */
public interface EdgeBinder extends DataMap {
  void bind(Edge2 edge, Object value);
}
