package app.calbetia;

import app.graph.EdgeCursor;
import app.graph.EdgeUpdate;
import app.graph.Graph2;
import app.graph.Node2;
import app.graph.NodeCursor;
import app.graph.NodeList;
import java.util.HashMap;
import java.util.Map;

/**
 * Finds the connected parts of a graph.
 */
public final class GroupFinder {
  private GroupFinder() {
  }

  /**
   * The connected parts, each listed from its first node in graph order outwards; the parts come
   * in the order of their first nodes.
   */
  public static NodeList[] nodeGroups(Graph2 graph) {
    java.util.List parts = new java.util.ArrayList();
    Map seen = new HashMap();
    for (NodeCursor nc = graph.nodes(); nc.ok(); nc.advance()) {
      if (seen.containsKey(nc.node())) {
        continue;
      }
      NodeList part = new NodeList();
      part.add(nc.node());
      seen.put(nc.node(), nc.node());
      for (int i = 0; i < part.size(); i++) {
        Node2 n = (Node2) part.get(i);
        for (EdgeCursor ec = n.edges(); ec.ok(); ec.advance()) {
          Node2 m = ec.edge().opposite(n);
          if (!seen.containsKey(m)) {
            seen.put(m, m);
            part.add(m);
          }
        }
      }
      parts.add(part);
    }
    return (NodeList[]) parts.toArray(new NodeList[parts.size()]);
  }

  /**
   * For each part, the edges between its nodes, in graph order.
   */
  public static EdgeUpdate[] edgeGroups(Graph2 graph, NodeList[] nodeSets) {
    Map partOf = new HashMap();
    EdgeUpdate[] out = new EdgeUpdate[nodeSets.length];
    for (int i = 0; i < nodeSets.length; i++) {
      out[i] = new EdgeUpdate();
      for (NodeCursor nc = nodeSets[i].nodes(); nc.ok(); nc.advance()) {
        partOf.put(nc.node(), Integer.valueOf(i));
      }
    }
    for (EdgeCursor ec = graph.edges(); ec.ok(); ec.advance()) {
      Integer p = (Integer) partOf.get(ec.edge().source());
      if (p != null && p.equals(partOf.get(ec.edge().target()))) {
        out[p.intValue()].add(ec.edge());
      }
    }
    return out;
  }
}
