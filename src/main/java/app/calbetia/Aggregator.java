package app.calbetia;

/**
 * Aggregates the nodes of a graph into chains of facts kept in a node map.
 */
interface Aggregator {
  boolean accepts(Criterion criterion);

  /**
   * Returns false when the aggregation fails.
   */
  boolean aggregate(app.graph.Graph2 graph, app.graph.ChainMap baseSplines, Criterion criterion);
}
