package app.calbetia;

import app.graph.Graph2;
import app.graph.Node2;
import app.graph.NodeCursor;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Finds the trees hanging in a graph: nodes with one neighbour are stripped again and again, each
 * into the neighbour it hangs on. A tree is a node that is not stripped (or the last node of a
 * component that is a tree) with everything stripped into it; the root comes first. Trees with at
 * least size nodes are reported.
 */
class TreeFinder extends SubstructureFinder {
  void collect(Graph2 graph, List out) {
    Map remaining = new HashMap();
    List queue = new ArrayList();
    for (NodeCursor nc = graph.nodes(); nc.ok(); nc.advance()) {
      remaining.put(nc.node(), neighbourSet(nc.node()));
      if (neighbourCount(nc.node()) == 1) {
        queue.add(nc.node());
      }
    }
    Map children = new HashMap();
    Set stripped = new HashSet();
    for (int i = 0; i < queue.size(); i++) {
      Node2 leaf = (Node2) queue.get(i);
      Set nbrs = (Set) remaining.get(leaf);
      if (nbrs.size() != 1) {
        continue;
      }
      Node2 parent = (Node2) nbrs.iterator().next();
      stripped.add(leaf);
      nbrs.clear();
      List kids = (List) children.get(parent);
      if (kids == null) {
        children.put(parent, kids = new ArrayList());
      }
      kids.add(leaf);
      Set pn = (Set) remaining.get(parent);
      pn.remove(leaf);
      if (pn.size() == 1) {
        queue.add(parent);
      }
    }
    for (NodeCursor nc = graph.nodes(); nc.ok(); nc.advance()) {
      Node2 root = nc.node();
      if (stripped.contains(root) || !children.containsKey(root)) {
        continue;
      }
      List tree = new ArrayList();
      tree.add(root);
      for (int i = 0; i < tree.size(); i++) {
        List kids = (List) children.get(tree.get(i));
        if (kids != null) {
          tree.addAll(kids);
        }
      }
      if (tree.size() >= size) {
        out.add(new Clique(Clique.TREE, listOf(tree)));
      }
    }
  }
}
