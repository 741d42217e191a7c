/*
 * Holds per-run solver data: the nodes and edges gathered around the chosen entry edge, their
 * levels, and an edge mark map. computeResult must run before splitNodes, because splitNodes
 * passes levels, which is null until then and again after reset.
 */
package app.calbetia;

class SolverState extends StateBase {
  final app.graph.NodeList queuedNodes;
  final app.graph.EdgeUpdate collected;
  app.graph.ChainMap levels;
  final app.graph.EdgeMap marks;

  SolverState(Solver outer, app.graph.Graph2 g) {
    super(outer, g);
    this.owner = outer;
    this.marks = g.createEdgeMap();

    queuedNodes = new app.graph.NodeList();
    collected = new app.graph.EdgeUpdate();
  }

  void reset() {
    graph.disposeEdgeMap(marks);
    queuedNodes.clear();
    collected.clear();
    levels = null;
    super.reset();
  }

  app.graph.NodeList[] splitNodes(app.graph.NodeList nodeList, app.graph.ChainMap chMap) {
    boolean flag$ = Flags.enabled;
      // Marks are refreshed from the current levels before each collected edge is handed to the
      // base class.
      Solver.markerOf(owner).mark(graph, nodeList, levels, marks);
      Solver.markCollected(collected.edges(), graphData, marks);
    app.graph.EdgeCursor cursor = collected.edges();
    while (cursor.ok()) {
      super.processEdge(cursor.edge());
      cursor.next();
      if (flag$) {
        break;
      }
    }

    return super.splitNodes(nodeList, chMap);
  }

  void onNodeVisited(app.graph.NodeList nodeList) {
  }

  app.graph.Edge2 computeResult() {
    app.graph.Edge2 bestEntry = super.computeResult();
    queuedNodes.clear();
    collected.clear();
    levels = app.util.Maps.intNodeMap(new int[graph.nodeCount()]);
    Solver.collectAround(bestEntry, Solver.markerOf(owner).limit(), queuedNodes, collected, levels);
      Solver.markerOf(owner).mark(graph, queuedNodes, levels, marks);
      Solver.markEdges(collected.edges(), graphData, marks);
    // The entry edge is dropped from the collected set, so later splitNodes calls process only the
    // surrounding edges.
    collected.remove(bestEntry);
    return bestEntry;
  }

  private final Solver owner;
}
