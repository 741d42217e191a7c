package app.graph.order;

/**
 * Visits items or groups.
 */
public interface Visitor {
  void visit(Item item);
}
