package app.calbetia;

/**
 * Provides the cost of the edge between a tail and a head node.
 */
public interface WeightFunction {
  /**
   * Computes the cost of using a the edge between the tail and head node
   * @param tail tail node of the edge
   * @param head head node of the edge
   * @return the cost of using the edge
   */
  double edgeCost(app.graph.Node2 tail, app.graph.Node2 head);
}
