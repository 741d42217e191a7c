/*
 * Collects the transfer's nodes together with all their ancestors in the painter registry's
 * hierarchy. It also collects each edge that leaves a collected node and ends at another collected
 * node, then hands both sets to SelectionSupport.select. Nothing is selected when there are no
 * nodes or no registry. The enabled flag decides only whether the starting nodes themselves are
 * included, since their ancestors are added either way.
 */
package app.nodes;

import java.util.HashSet;
import java.util.Iterator;

import app.treeview.NodePainterRegistry;
import a.base.GraphFactory;
import app.graph.Edge2;
import app.graph.EdgeCursor;
import app.graph.Node2;

public class SelectionCollector extends GraphTransfer {
   private boolean enabled = true;

   public SelectionCollector(Canvas canvas) {
      this(canvas, canvas.getGraphFactory());
   }

   public SelectionCollector(Canvas canvas, GraphFactory factory) {
      this(canvas, factory, (Canvas) factory.createGraph());
   }

   public SelectionCollector(Canvas canvas, GraphFactory factory, Canvas target) {
      super(canvas, factory, target);
   }

   public boolean isEnabled() {
      return this.enabled;
   }

   public void setEnabled(boolean enabled) {
      this.enabled = enabled;
   }

   protected void collectTargets() {
      boolean debug = RuntimeFlags.debug;

      if (!this.nodes.isEmpty()) {
         NodePainterRegistry registry = this.getGraph().getPainterRegistry();
         if (registry != null) {
            HashSet nodeSet = new HashSet();
            HashSet edgeSet = new HashSet();
            if (this.isEnabled()) {
               nodeSet.addAll(this.nodes);
            }

            HashSet pending = new HashSet();
            HashSet parents = new HashSet();
            pending.addAll(this.nodes);

            Iterator nodeIterator;
            if (pending.isEmpty()) {
               nodeIterator = pending.iterator();
            } else {
               // walk up the hierarchy one level at a time, adding every ancestor
               while (!pending.isEmpty()) {
                  Iterator pendingIterator = pending.iterator();
                  while (pendingIterator.hasNext()) {
                     parents.add(registry.getParent((Node2)pendingIterator.next()));
                  }

                  // Dropping null leaves only real parents, so the climb ends once a level yields
                  // none.
                  parents.remove(null);
                  nodeSet.addAll(parents);
                  pending.clear();
                  // The cleared set becomes the next parents buffer, so the parents just found are
                  // the nodes climbed from next. Example: for C under B under A, the rounds
                  // collect B, then A, then nothing.
                  HashSet swap = pending;
                  pending = parents;
                  parents = swap;
               }

               nodeIterator = nodeSet.iterator();
            }

            // keep the edges whose opposite end is collected as well
            while (nodeIterator.hasNext()) {
               Node2 node = (Node2)nodeIterator.next();
               EdgeCursor cursor = node.edges();

               while (cursor.ok()) {
                  Edge2 edge = cursor.edge();
                  // An edge is kept when its opposite end is also collected. An edge between two
                  // collected nodes is met from both ends, but the set stores it once.
                  boolean inside = nodeSet.contains(edge.opposite(node));
                  if (debug) {
                     inside = nodeSet.contains(cursor.edge().opposite(node));
                  }

                  if (inside) {
                     edgeSet.add(edge);
                  }

                  cursor.next();
               }
            }

            SelectionSupport.select(nodeSet, edgeSet);
         }
      }
   }
}
