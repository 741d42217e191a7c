package app.graph;

import java.util.ArrayList;
import java.util.LinkedHashSet;

/**
 * A node of a {@link Graph2}, with its ordered lists of incoming and outgoing edges.
 */
public class Node2 {
  Graph2 graph;
  int index;
  final ArrayList ins = new ArrayList();
  final ArrayList outs = new ArrayList();
  // edges hidden together with this node by Graph2.hideNode
  final ArrayList hiddenWith = new ArrayList();

  Node2(Graph2 graph) {
    this.graph = graph;
  }

  /**
   * The position of this node among its graph's nodes; it changes when nodes are removed.
   */
  public int index() {
    return index;
  }

  public int getIndex() {
    return index;
  }

  public Graph2 getGraph() {
    return graph;
  }

  public int inDegree() {
    return ins.size();
  }

  public int outDegree() {
    return outs.size();
  }

  /**
   * In-degree plus out-degree; a self-loop counts twice.
   */
  public int degree() {
    return ins.size() + outs.size();
  }

  public int getDegree() {
    return degree();
  }

  public Edge2 firstInEdge() {
    return ins.isEmpty() ? null : (Edge2) ins.get(0);
  }

  public Edge2 lastInEdge() {
    return ins.isEmpty() ? null : (Edge2) ins.get(ins.size() - 1);
  }

  public Edge2 firstOutEdge() {
    return outs.isEmpty() ? null : (Edge2) outs.get(0);
  }

  public Edge2 lastOutEdge() {
    return outs.isEmpty() ? null : (Edge2) outs.get(outs.size() - 1);
  }

  /**
   * The first outgoing edge, else the first incoming one.
   */
  public Edge2 firstEdge() {
    return !outs.isEmpty() ? (Edge2) outs.get(0) : firstInEdge();
  }

  public Edge2 inEdge() {
    return firstInEdge();
  }

  public Edge2 outEdge() {
    return firstOutEdge();
  }

  /**
   * Outgoing edges first, then incoming ones.
   */
  public EdgeCursor edges() {
    EdgeUpdate l = new EdgeUpdate(outs);
    l.addAll(ins);
    return l.cursor();
  }

  public EdgeCursor inEdges() {
    return new EdgeUpdate(ins).cursor();
  }

  public EdgeCursor outEdges() {
    return new EdgeUpdate(outs).cursor();
  }

  /**
   * Targets of the outgoing edges, one per edge.
   */
  public NodeCursor successors() {
    NodeList l = new NodeList();
    for (int i = 0; i < outs.size(); i++) {
      l.add(((Edge2) outs.get(i)).target);
    }
    return l.cursor();
  }

  /**
   * Sources of the incoming edges, one per edge.
   */
  public NodeCursor predecessors() {
    NodeList l = new NodeList();
    for (int i = 0; i < ins.size(); i++) {
      l.add(((Edge2) ins.get(i)).source);
    }
    return l.cursor();
  }

  /**
   * The nodes above this one in a layering: the sources of its incoming edges.
   */
  public NodeCursor upperNeighbors() {
    return predecessors();
  }

  /**
   * The nodes below this one in a layering: the targets of its outgoing edges.
   */
  public NodeCursor lowerNeighbors() {
    return successors();
  }

  /**
   * The nodes at the other end of this node's edges, each once; the node itself is left out.
   */
  public NodeCursor neighbours() {
    LinkedHashSet set = new LinkedHashSet();
    for (int i = 0; i < outs.size(); i++) {
      set.add(((Edge2) outs.get(i)).target);
    }
    for (int i = 0; i < ins.size(); i++) {
      set.add(((Edge2) ins.get(i)).source);
    }
    set.remove(this);
    return new NodeList(set).cursor();
  }

  /**
   * An edge between this node and n in either direction, outgoing ones first; null if none.
   */
  public Edge2 findEdge(Node2 n) {
    for (int i = 0; i < outs.size(); i++) {
      if (((Edge2) outs.get(i)).target == n) {
        return (Edge2) outs.get(i);
      }
    }
    for (int i = 0; i < ins.size(); i++) {
      if (((Edge2) ins.get(i)).source == n) {
        return (Edge2) ins.get(i);
      }
    }
    return null;
  }

  Edge2 after(ArrayList list, Edge2 e) {
    int i = list.indexOf(e);
    return i < 0 || i + 1 >= list.size() ? null : (Edge2) list.get(i + 1);
  }

  Edge2 before(ArrayList list, Edge2 e) {
    int i = list.indexOf(e);
    return i <= 0 ? null : (Edge2) list.get(i - 1);
  }

  public String toString() {
    return "#" + index;
  }

  /**
   * The graph nested inside this node (a folder's inner graph), or null.
   */
  Graph2 childGraph;

  public Graph2 getChildGraph() {
    return childGraph;
  }

  public void setChildGraph(Graph2 graph) {
    childGraph = graph;
  }

  /**
   * The graph that holds this node, as getGraph().
   */
  public Graph2 getOwner() {
    return getGraph();
  }

  /**
   * Puts the outgoing edges in the comparator's order; outEdges() walks them in that order.
   */
  public void sortOutEdges(java.util.Comparator<Edge2> c) {
    java.util.Collections.sort(outs, (java.util.Comparator) c);
  }

  /**
   * The edges this node starts (the outgoing ones): the ends on its left in a lane layout.
   */
  public EdgeCursor leftEdges() {
    return outEdges();
  }

  public int leftCount() {
    return outs.size();
  }

  /**
   * The edges this node ends (the incoming ones): the ends on its right in a lane layout.
   */
  public EdgeCursor rightEdges() {
    return inEdges();
  }

  public int rightCount() {
    return ins.size();
  }

  /**
   * Hands this node to the visitor.
   */
  public void accept(java.util.function.Consumer<Node2> visitor) {
    visitor.accept(this);
  }

  /**
   * Hands each edge of this node, outgoing ones first, to the visitor.
   */
  public void acceptEdges(java.util.function.Consumer<Edge2> visitor) {
    for (Object e : new ArrayList(outs)) {
      visitor.accept((Edge2) e);
    }
    for (Object e : new ArrayList(ins)) {
      visitor.accept((Edge2) e);
    }
  }
}
