package app.graph.order;

/**
 * Gives the root group of its groups.
 */
public interface GroupProvider {
  Item getNodes();
}
