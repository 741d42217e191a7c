package app.calbetia;

/**
 * A pair of nodes of a split graph, source and target.
 */
class SplitEdge {
  final NodeSplitter splitter;
  final app.graph.Node2 source;
  final app.graph.Node2 target;

  SplitEdge(NodeSplitter splitter, app.graph.Node2 source, app.graph.Node2 target) {
    this.splitter = splitter;
    this.source = source;
    this.target = target;
  }
}
