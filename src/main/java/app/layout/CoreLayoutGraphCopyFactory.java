package app.layout;

import app.graph.Edge2;
import app.graph.Graph2;
import app.graph.Node2;
import java.util.Map;

/**
 * Makes the parts of a graph copy: new nodes and edges in the target graph that take the boxes and
 * routes of the originals when both graphs are layout graphs.
 */
public class CoreLayoutGraphCopyFactory {
  public Graph2 createGraph() {
    return new CoreLayoutGraph();
  }

  public Node2 copyNode(Graph2 target, Node2 original) {
    Node2 n = target.createNode();
    if (target instanceof CoreLayoutGraph && original.getGraph() instanceof CoreLayoutGraph) {
      CoreLayoutGraph from = (CoreLayoutGraph) original.getGraph();
      CoreLayoutGraph to = (CoreLayoutGraph) target;
      to.setSize(n, from.getWidth(original), from.getHeight(original));
      to.setLocation(n, from.getX(original), from.getY(original));
    }
    return n;
  }

  public Edge2 copyEdge(Graph2 target, Node2 source, Node2 targetNode, Edge2 original) {
    Edge2 e = target.createEdge(source, targetNode);
    if (target instanceof CoreLayoutGraph && original.getGraph() instanceof CoreLayoutGraph) {
      CoreLayoutGraph from = (CoreLayoutGraph) original.getGraph();
      CoreLayoutGraph to = (CoreLayoutGraph) target;
      to.setPoints(e, from.getPointList(original));
      to.setSourcePointRel(e, from.getSourcePointRel(original));
      to.setTargetPointRel(e, from.getTargetPointRel(original));
    }
    return e;
  }

  /**
   * Called before the nodes and edges are copied.
   */
  public void preCopyGraphData(Graph2 source, Graph2 target) {
  }

  /**
   * Called after the copy with the maps from original to copied nodes and edges.
   */
  public void postCopyGraphData(Graph2 source, Graph2 target, Map nodeMap, Map edgeMap) {
  }
}
