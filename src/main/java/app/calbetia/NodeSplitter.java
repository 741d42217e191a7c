/*
 * Builds a second graph with one copy per source node plus an exit node, and links the copies
 * along the chain of facts reached through Fact.next(). The first loop creates the copies and
 * fills the lookup maps. The second walks each fact chain once, adding an edge from the copy of a
 * later fact to the copy of the earlier one, and creates copies for facts that no node carries.
 * Afterwards the exit may be folded into its only successor, and levels are assigned starting from
 * the exit. releaseGraphs disposes the node maps created here.
 */
package app.calbetia;

import java.util.HashMap;
import java.util.HashSet;

/**
 * Builds a graph with a copy of every node of the source graph, linked
 * along the chains of facts assigned to the nodes.
 */
class NodeSplitter {

  private final app.graph.Graph2 sourceGraph;
  final app.graph.Graph2 splitGraph;

  // Maps for all the transformations
  private final app.graph.ChainMap originalToCopy;
  private final app.graph.ChainMap copyToOriginal;
  private final app.graph.ChainMap copyToNode;
  private final app.graph.ChainMap copyToFact;
  private final app.graph.ChainMap nodeLevel;
  private final HashMap factToCopy;
  private final HashMap factToNode;
  private app.graph.Node2 exit;

  NodeSplitter(app.graph.Graph2 g, app.graph.DataMap factsMap) {
    sourceGraph = g;
    splitGraph = new app.graph.Graph2();

    originalToCopy = g.createNodeMap();
    copyToOriginal = sourceGraph.createNodeMap();
    factToNode = new HashMap();
    copyToNode = splitGraph.createNodeMap();
    nodeLevel = splitGraph.createNodeMap();
    copyToFact = splitGraph.createNodeMap();
    factToCopy = new HashMap();

    buildSplit(g, factsMap);
  }

  private void buildSplit(app.graph.Graph2 g, app.graph.DataMap factMap) {
    boolean flag$ = Flags.enabled;
    exit = splitGraph.createNode();

    for (app.graph.NodeCursor ni = g.nodes(); ni.ok(); ni.next()) {
      app.graph.Node2 originalNode = ni.node();
        Fact origFact = (Fact) factMap.get(originalNode);
      // Despite its name, this map is keyed by the original node and holds that node's fact.
      copyToOriginal.set(originalNode, origFact);
      factToNode.put(origFact, originalNode);
      app.graph.Node2 copyNode = splitGraph.createNode();
      originalToCopy.set(originalNode, copyNode);
      copyToNode.set(copyNode, originalNode);
      factToCopy.put(origFact, copyNode);
      copyToFact.set(copyNode, origFact);

      if (flag$) break;
    }

    // Look for successors in the original graph and
    // add edges to related copy nodes
    HashSet fSet = new HashSet();

    for (app.graph.NodeCursor ni = g.nodes(); ni.ok(); ni.next()) {
      app.graph.Node2 originalNode = ni.node();

        Fact origFact = (Fact) factMap.get(originalNode);

      // Only the first node seen with a given fact starts a walk; later nodes sharing that fact
      // are skipped, so their copies get no chain edges here.
      if (fSet.add(origFact)) {
          app.graph.Node2 cpyNode = (app.graph.Node2) originalToCopy.get(originalNode);
        while (true) {
          // A chain that ends, whether by a null fact or a null next(), hangs its last copy under
          // the exit.
          if (origFact == null) {
            splitGraph.createEdge(exit, cpyNode);
            if (flag$) break;
            break;
          }

          Fact nxtFact = origFact.next();

          if (nxtFact == null) {
            splitGraph.createEdge(exit, cpyNode);
            if (flag$) break;
            break;
          }

          // Reaching a fact that was already walked links this chain to the existing copy and
          // stops, so no chain segment is walked twice. For facts A, B, C with B already handled
          // from another node, A's walk adds the edge B→A and ends.
          if (!fSet.add(nxtFact)) {
              app.graph.Node2 successorCopy = (app.graph.Node2) factToCopy.get(nxtFact);
            splitGraph.createEdge(successorCopy, cpyNode);
            if (flag$) break;
            break;
          }

            app.graph.Node2 actualSuccessorCopy = (app.graph.Node2) factToCopy.get(nxtFact);
          // A fact carried by no source node gets a copy here, and that copy has no original node.
          if (actualSuccessorCopy == null) {
            actualSuccessorCopy = splitGraph.createNode();
            factToCopy.put(nxtFact,actualSuccessorCopy);
            copyToFact.set(actualSuccessorCopy, nxtFact);
          }

          splitGraph.createEdge(actualSuccessorCopy, cpyNode);
          cpyNode = actualSuccessorCopy;
          origFact = nxtFact;
        }
      }

      if (flag$) break;
    }

    
    // An exit with a single successor is replaced by that successor
    if (exit.outDegree() == 1) {
      app.graph.Node2 prevExit = exit;
      exit = exit.firstOutEdge().target();
      splitGraph.removeNode(prevExit);
    }

    // Compute the node levels starting from the exit
    Levels.assign(splitGraph, new app.graph.NodeList(exit), nodeLevel);
  }

  app.graph.Node2 toOriginal(app.graph.Node2 n) {
    return (app.graph.Node2) copyToNode.get(n);
  }

  app.graph.Node2 toCopy(app.graph.Node2 n) {
    app.graph.Node2 node = (app.graph.Node2) originalToCopy.get(n);
    if (node == null) {
      throw new IllegalStateException();
    }
    return node;
  }

  Fact factOf(app.graph.Node2 n) {
    Fact res = (Fact) copyToFact.get(n);
    // Only the exit may lack a fact; any other copy without one is an error.
    if ((res == null) && (n != exit)) {      
      throw new IllegalStateException();
    }
    return res;
  }

  app.graph.Node2 getExit() {
    return exit;
  }

  app.graph.Graph2 getSplitGraph() {
    return splitGraph;
  }

  int levelOf(app.graph.Node2 n) {
    return nodeLevel.getInt(n);
  }

  SplitEdge createEdge(app.graph.Node2 src, app.graph.Node2 tgt) {
    return new SplitEdge(this, src, tgt);
  }

  app.graph.Node2 getSinglePredecessor(app.graph.Node2 n) {
    if (n.inDegree() != 0) {
      return n.firstInEdge().source();
    }

    return null;
  }

  app.graph.NodeList successorsOf(app.graph.Node2 n) {
    return new app.graph.NodeList(n.successors());
  }

  void releaseGraphs() {
    sourceGraph.disposeNodeMap(originalToCopy);
    sourceGraph.disposeNodeMap(copyToOriginal);
    splitGraph.disposeNodeMap(copyToNode);
    splitGraph.disposeNodeMap(copyToFact);
    splitGraph.disposeNodeMap(nodeLevel);
  }
}
