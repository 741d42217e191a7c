package app.graph.order;

/**
 * Makes the groups of a group set.
 */
public interface GroupFactory {
  Object createBucket();
}
