/*
 * Turns graph change events into Swing TreeModelEvents for the owner's listeners. Inserts,
 * removals, changes and re-parented node lists become single-child events addressed by paths from
 * the owner's factory. At batch depth zero these fire at once; otherwise they are queued as
 * PendingTreeEvents. When the outermost batch closes, zero or one queued event is replayed as is.
 * Two or more collapse into one structure-changed event, rooted at a common ancestor graph or,
 * past 500 events, at the root.
 */
package app.treeview;

import java.util.ArrayList;
import java.util.List;

import javax.swing.event.TreeModelEvent;
import javax.swing.event.TreeModelListener;
import javax.swing.tree.TreePath;

import app.graph.Graph2;
import app.graph.Node2;
import app.graph.NodeCursor;
import app.graph.NodeList;

/// <summary>
/// Internal helper class responsible for event collection and dispatching.
/// </summary>
class TreeModelDispatcher implements GraphChangeListener {
    /**
     * Supplies the listener list, path factory, index lookups and refresh hooks that every event
     * built here relies on.
     */
    private final TreeModelOwner owner;

    /// <summary>
    /// Holds the TreeModelEvents that are delayed while a batch is open.
    /// </summary>
    private List events;

    /// <summary>
    /// Indicates the depth of nested structure change modification. All
    /// structure changes are delayed and stored as events until the depth
    /// decrements to 0.
    /// </summary>
    /**
     * 标识结构更改修改的深度。
     * 所有结构变更都会被延迟，并存储为事件，直到深度降至0
     */
    private int batchDepth;

    /**
     * Starts with an empty queue and depth zero, so events fire immediately until a nesting level
     * opens.
     */
    private TreeModelDispatcher(TreeModelOwner owner) {
        this.owner = owner;
        this.events = new ArrayList();
    }

    TreeModelDispatcher(TreeModelOwner owner, DispatcherAccess access) {
        this(owner);
    }

    public void handleChange(GraphChangeEvent evt) {
        boolean bl = NodePainterRegistry.flag;
        switch (evt.getChangeType()) {
            // Type 4 is acted on only while the owner is updating. It then falls through into type
            // 2's updating branch.
            case 4: {
                if (!TreeModelOwner.isUpdating(this.owner)) {
                    return;
                }
            }
            case 2: {
                Node2 node = (Node2)evt.getPayload();
                Object[] path22 = this.owner.factory.getPathOf((Object)node);
                int[] indices22 = new int[1];
                Object[] childs22 = new Object[1];
                // Outside updating, type 2 becomes a nodesChanged event at the node's next index.
                if (!TreeModelOwner.isUpdating(this.owner)) {
                    indices22[0] = TreeModelOwner.nextIndexOf(this.owner, node);
                    childs22[0] = node;
                    TreeModelEvent changeEvent = new TreeModelEvent(this, path22, indices22, childs22);
                    if (this.batchDepth == 0) {
                        this.fireNodesChanged(changeEvent);
                    } else {
                        this.events.add((Object)new PendingTreeEvent(changeEvent, (byte)2));
                    }
                    return;
                }
                // While updating, the node is refreshed, reported removed at its previous index
                // and then inserted at its current index. refreshView follows only an insert that
                // fires immediately.
                this.owner.refreshNode(node);
                indices22[0] = TreeModelOwner.previousIndexOf(this.owner, node);
                childs22[0] = node;
                TreeModelEvent removeEvent = new TreeModelEvent(this, path22, indices22, childs22);
                if (this.batchDepth == 0) {
                    this.fireNodesRemoved(removeEvent);
                } else {
                    this.events.add((Object)new PendingTreeEvent(removeEvent, (byte)0));
                }
                int[] indices2 = new int[]{TreeModelOwner.indexOf(this.owner, node)};
                Object[] childs2 = new Object[1];
                childs2[0] = node;
                TreeModelEvent insertEvent2 = new TreeModelEvent(this, path22, indices2, childs2);
                if (this.batchDepth == 0) {
                    this.fireNodesInserted(insertEvent2);
                    this.owner.refreshView();
                } else {
                    this.events.add((Object)new PendingTreeEvent(insertEvent2, (byte)1));
                }
                return;
            }
            // Type 0 is a plain insert at the node's current index under its parent path.
            case 0: {
                Node2 node = (Node2)evt.getPayload();
                Object[] path3 = this.owner.factory.getPathOf((Object)node);
                int[] indices3 = new int[]{TreeModelOwner.indexOf(this.owner, node)};
                Object[] childs3 = new Object[1];
                childs3[0] = node;
                TreeModelEvent insertEvent = new TreeModelEvent(this, path3, indices3, childs3);
                if (this.batchDepth == 0) {
                    this.fireNodesInserted(insertEvent);
                } else {
                    this.events.add((Object)new PendingTreeEvent(insertEvent, (byte)1));
                }
                return;
            }
            case 1: {
                Node2 node = (Node2)evt.getPayload();
                Object[] path4 = this.owner.factory.getPathOf((Object)node);
                int[] indices4 = new int[1];
                Object[] childs4 = new Object[1];
                childs4[0] = node;
                // The previous index is read before the node is taken out of owner.removedNodes.
                indices4[0] = TreeModelOwner.previousIndexOf(this.owner, node);
                this.owner.removedNodes.remove(node);
                TreeModelEvent removeEvent = new TreeModelEvent(this, path4, indices4, childs4);
                if (this.batchDepth == 0) {
                    this.fireNodesRemoved(removeEvent);
                } else {
                    this.events.add((Object)new PendingTreeEvent(removeEvent, (byte)0));
                }
                return;
            }
            // Type 10 opens a nesting level; events arriving now are queued.
            case 10: {
                ++this.batchDepth;
                return;
            }
            // Type 11 closes a level; only the one that brings the depth back to zero flushes.
            case 11: {
                if (--this.batchDepth != 0) {
                    return;
                }
                // owner.flushEvents runs before the queue is inspected.
                this.owner.flushEvents();
                if (this.events.size() > 1) {
                    // More than 500 queued events become a single structure change for the whole
                    // tree at owner.getRoot().
                    if (this.events.size() > 500) {
                        this.fireStructureChanged(new TreeModelEvent(this, new Object[]{this.owner.getRoot()}));
                    } else {
                        // For 2 to 500 events, the child graphs of each event's parent node are
                        // folded through factory.commonAncestor, e.g. parents with graphs G1 and
                        // G2 give commonAncestor(G1, G2). A parent that is not a Node2 widens the
                        // target to the root graph.
                        Graph2 path5 = null;
                        int sz = this.events.size();
                        int i = 0;
                        do {
                            if (i >= sz) break;
                            Object o = ((PendingTreeEvent)this.events.get(i)).event.getTreePath().getLastPathComponent();
                            if (bl) break;
                            if (o instanceof Node2) {
                                Graph2 graph = ((Node2)o).getChildGraph();
                                if (path5 == null) {
                                    path5 = graph;
                                    if (!bl) {
                                        ++i;
                                        if (!bl) continue;
                                    }
                                }
                                if (graph != null) {
                                    path5 = this.owner.factory.commonAncestor(path5, graph);
                                    if (bl) {
                                        path5 = this.owner.factory.rootGraph();
                                        break;
                                    }
                                }
                                ++i;
                                if (!bl) continue;
                            }
                            path5 = this.owner.factory.rootGraph();
                            break;
                        } while (!bl);
                        // path5 stays null only when every parent node had no child graph; the
                        // change is then reported from the root.
                        if (path5 != null) {
                            Object[] path = this.owner.factory.getPathOf((Object)path5);
                            TreePath treePath = new TreePath(path);
                            this.fireStructureChanged(new TreeModelEvent(this, treePath));
                        } else {
                            this.fireStructureChanged(new TreeModelEvent(this, new Object[]{this.owner.getRoot()}));
                        }
                    }
                } else {
                    // Zero or one queued event is replayed unchanged through
                    // PendingTreeEvent.dispatch.
                    int sz = this.events.size();
                    for (int i = 0; i < sz; ++i) {
                        PendingTreeEvent ev = (PendingTreeEvent)this.events.get(i);
                        ev.dispatch(this.owner.listeners);
                        if (!bl) continue;
                        break;
                    }
                }
                // After every outermost close, the queue is emptied and the view refreshed, even
                // when nothing was queued.
                this.events.clear();
                this.owner.refreshView();
                return;
            }
            // Types 3 and 8 carry a NodeList. Each node is reported removed from the container's
            // path at its previous index, then inserted under the list owner's path at its current
            // index.
            case 3:
            case 8: {
                NodeList nodes = (NodeList)evt.getPayload();
                Object[] path2 = this.owner.factory.getPathOf(evt.getContainer(), true);
                NodeCursor nc = nodes.cursor();
                // first pass: report all nodes as removed
                while (nc.ok()) {
                    Node2 child = nc.current();
                    this.owner.refreshNode(child);
                    int[] indices24 = new int[]{TreeModelOwner.previousIndexOf(this.owner, child)};
                    Object[] childs24 = new Object[1];
                    childs24[0] = child;
                    TreeModelEvent removeEvent = new TreeModelEvent(this, path2, indices24, childs24);
                    if (this.batchDepth == 0) {
                        this.fireNodesRemoved(removeEvent);
                    } else {
                        this.events.add((Object)new PendingTreeEvent(removeEvent, (byte)0));
                    }
                    nc.next();
                }
                // second pass: report them as inserted below their new owner
                path2 = this.owner.factory.getPathOf((Object)nodes.getOwner());
                nc = nodes.cursor();
                while (nc.ok()) {
                    Node2 child = nc.current();
                    int[] indices3 = new int[]{TreeModelOwner.indexOf(this.owner, child)};
                    Object[] childs3 = new Object[1];
                    childs3[0] = child;
                    TreeModelEvent insertEvent = new TreeModelEvent(this, path2, indices3, childs3);
                    if (this.batchDepth == 0) {
                        this.fireNodesInserted(insertEvent);
                        this.owner.refreshView();
                    } else {
                        this.events.add((Object)new PendingTreeEvent(insertEvent, (byte)1));
                    }
                    // The insert covers only the moved node, so a node with children has its
                    // descendants reported as inserts through fireChildrenRemoved.
                    if (this.owner.factory.hasChildren(child)) {
                        this.fireChildrenRemoved(child);
                    }
                    nc.next();
                    if (bl) {
                        return;
                    }
                }
                return;
            }
        }
    }

    /**
     * Walks the parent's children depth first and reports each as inserted under the parent's
     * path, at its next index.
     */
    private void fireChildrenRemoved(Node2 parent) {
        boolean bl = NodePainterRegistry.flag;
        Object[] path = this.owner.factory.getPathOf(parent, true);
        NodeCursor nc = this.owner.factory.getChildren(parent).cursor();
        while (nc.ok()) {
            Node2 child = nc.current();
            int[] indices = new int[1];
            Object[] childs = new Object[1];
            // Children use nextIndexOf, while the moved node itself is placed with indexOf.
            indices[0] = TreeModelOwner.nextIndexOf(this.owner, child);
            childs[0] = child;
            TreeModelEvent insertEvent = new TreeModelEvent(this, path, indices, childs);
            if (this.batchDepth == 0) {
                this.fireNodesInserted(insertEvent);
            } else {
                this.events.add((Object)new PendingTreeEvent(insertEvent, (byte)1));
            }
            // Recursion depth follows the subtree's depth.
            if (this.owner.factory.hasChildren(child)) {
                this.fireChildrenRemoved(child);
            }
            nc.next();
            if (!bl) continue;
            break;
        }
    }

    /**
     * The listeners are copied into an array first, so a listener that adds or removes listeners
     * during the callback does not disturb this loop. A null or empty list fires nothing.
     */
    private void fireNodesInserted(TreeModelEvent e) {
        boolean bl = NodePainterRegistry.flag;
        if (this.owner.listeners != null && !this.owner.listeners.isEmpty()) {
            TreeModelListener[] l = new TreeModelListener[this.owner.listeners.size()];
            this.owner.listeners.toArray(l);
            int i = 0;
            while (i < l.length) {
                l[i].treeNodesInserted(e);
                ++i;
                if (!bl) continue;
            }
        }
    }

    /**
     * Same snapshot-and-notify pattern, calling treeNodesChanged.
     */
    private void fireNodesChanged(TreeModelEvent e) {
        boolean bl = NodePainterRegistry.flag;
        if (this.owner.listeners != null && !this.owner.listeners.isEmpty()) {
            TreeModelListener[] l = new TreeModelListener[this.owner.listeners.size()];
            this.owner.listeners.toArray(l);
            int i = 0;
            while (i < l.length) {
                l[i].treeNodesChanged(e);
                ++i;
                if (!bl) continue;
            }
        }
    }

    /**
     * Same pattern, calling treeStructureChanged.
     */
    private void fireStructureChanged(TreeModelEvent e) {
        boolean bl = NodePainterRegistry.flag;
        if (this.owner.listeners != null && !this.owner.listeners.isEmpty()) {
            TreeModelListener[] l = new TreeModelListener[this.owner.listeners.size()];
            this.owner.listeners.toArray(l);
            int i = 0;
            while (i < l.length) {
                l[i].treeStructureChanged(e);
                ++i;
                if (!bl) continue;
            }
        }
    }

    /**
     * Same pattern, calling treeNodesRemoved.
     */
    private void fireNodesRemoved(TreeModelEvent e) {
        boolean bl = NodePainterRegistry.flag;
        if (this.owner.listeners != null && !this.owner.listeners.isEmpty()) {
            TreeModelListener[] l = new TreeModelListener[this.owner.listeners.size()];
            this.owner.listeners.toArray(l);
            int i = 0;
            while (i < l.length) {
                l[i].treeNodesRemoved(e);
                ++i;
                if (!bl) continue;
            }
        }
    }
}
