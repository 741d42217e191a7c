package app.treeview;

import app.graph.Graph2;
import app.graph.Node2;
import app.graph.NodeCursor;
import app.graph.NodeList;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.event.TreeModelListener;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreePath;

/**
 * A Swing tree model over the hierarchy of a registry: the root graph on top, below it its top
 * nodes, below a group or folder node its children. Indices before a change are read from the
 * snapshot taken at the last view refresh.
 */
public class TreeModelOwner implements TreeModel {
  final NodePainterRegistry factory;
  final List listeners = new ArrayList();
  final Map removedNodes = new HashMap();
  private final Map snapshot = new HashMap();
  private final TreeModelDispatcher dispatcher;
  private boolean updating;

  public TreeModelOwner(NodePainterRegistry registry) {
    this.factory = registry;
    this.dispatcher = new TreeModelDispatcher(this, null);
    registry.addChangeListener(dispatcher);
    // after the dispatcher: an insert is in the snapshot, a removed node out of it, once told
    registry.addChangeListener(new GraphChangeListener() {
      public void handleChange(GraphChangeEvent evt) {
        if (evt.getChangeType() == 0) {
          refreshView();
        } else if (evt.getChangeType() == 1) {
          Object[] lists = snapshot.values().toArray();
          for (int i = 0; i < lists.length; i++) {
            ((List) lists[i]).remove(evt.getPayload());
          }
        }
      }
    });
    refreshView();
  }

  public Object getRoot() {
    return factory.getRootGraph();
  }

  private List childrenOf(Object parent) {
    NodeList list;
    if (parent instanceof Graph2) {
      list = factory.getTopNodes((Graph2) parent);
    } else if (parent instanceof Node2 && ((Node2) parent).getGraph() != null && !factory.isNormalNode((Node2) parent)) {
      list = factory.getChildren((Node2) parent);
    } else {
      list = new NodeList();
    }
    return new ArrayList(list);
  }

  public Object getChild(Object parent, int index) {
    return childrenOf(parent).get(index);
  }

  public int getChildCount(Object parent) {
    return childrenOf(parent).size();
  }

  public boolean isLeaf(Object node) {
    return getChildCount(node) == 0 && !(node instanceof Graph2);
  }

  public void valueForPathChanged(TreePath path, Object newValue) {
  }

  public int getIndexOfChild(Object parent, Object child) {
    return childrenOf(parent).indexOf(child);
  }

  public void addTreeModelListener(TreeModelListener l) {
    listeners.add(l);
  }

  public void removeTreeModelListener(TreeModelListener l) {
    listeners.remove(l);
  }

  public void setUpdating(boolean updating) {
    this.updating = updating;
  }

  static boolean isUpdating(TreeModelOwner owner) {
    return owner.updating;
  }

  /**
   * The node's place among its parent's children now.
   */
  static int indexOf(TreeModelOwner owner, Node2 n) {
    return owner.childrenOf(owner.factory.parentOf(n)).indexOf(n);
  }

  static int nextIndexOf(TreeModelOwner owner, Node2 n) {
    return indexOf(owner, n);
  }

  /**
   * The node's place at the last refresh, or as recorded by refreshNode.
   */
  static int previousIndexOf(TreeModelOwner owner, Node2 n) {
    Integer kept = (Integer) owner.removedNodes.get(n);
    if (kept != null) {
      return kept.intValue();
    }
    Object[] lists = owner.snapshot.values().toArray();
    for (int i = 0; i < lists.length; i++) {
      int at = ((List) lists[i]).indexOf(n);
      if (at >= 0) {
        return at;
      }
    }
    return indexOf(owner, n);
  }

  /**
   * Records the node's place at the last refresh before it moves.
   */
  void refreshNode(Node2 n) {
    if (!removedNodes.containsKey(n)) {
      Object[] lists = snapshot.values().toArray();
      for (int i = 0; i < lists.length; i++) {
        int at = ((List) lists[i]).indexOf(n);
        if (at >= 0) {
          removedNodes.put(n, Integer.valueOf(at));
          return;
        }
      }
    }
  }

  /**
   * Takes a new snapshot of the children of every parent.
   */
  void refreshView() {
    snapshot.clear();
    removedNodes.clear();
    takeSnapshot(factory.getRootGraph());
  }

  private void takeSnapshot(Object parent) {
    List children = childrenOf(parent);
    snapshot.put(parent, children);
    for (int i = 0; i < children.size(); i++) {
      takeSnapshot(children.get(i));
    }
  }

  void flushEvents() {
    removedNodes.clear();
  }
}
