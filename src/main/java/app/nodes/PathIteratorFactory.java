/*
 * Yields canvas elements in two filtered passes over a delegate IteratorSource, forward or
 * backward. Each pass walks the delegate with mode 3 and keeps elements through a leading or a
 * trailing filter; CompositeIterator joins the passes and CanvasElementIterator applies the
 * caller's mode. A Node2 is relevant when the canvas marks it or it has flagged or active entries,
 * and an Edge2 when it or either endpoint is relevant.
 */
package app.nodes;

import app.graph.Edge2;
import app.graph.Node2;
import app.treeview.NodePainterRegistry;
import app.util.FilterIterator;
import java.util.Iterator;

class PathIteratorFactory implements IteratorSource {
   private IteratorSource delegate;
   /**
    * When set, a node that matches nothing itself is retried as the node the canvas's painter
    * registry resolves it to.
    */
   private boolean fallbackEnabled;

   public PathIteratorFactory(IteratorSource delegate, boolean fallbackEnabled) {
      this.delegate = delegate;
      this.fallbackEnabled = fallbackEnabled;
   }

   public Iterator iterateForward(Canvas canvas, int mode) {
      return this.buildIterator(canvas, mode, true);
   }

   public Iterator iterateBackward(Canvas canvas, int mode) {
      return this.buildIterator(canvas, mode, false);
   }

   private Iterator buildIterator(Canvas canvas, int mode, boolean forward) {
      // Two separate delegate iterations are made because each FilterIterator consumes its own;
      // the leading one is handed to CompositeIterator first.
      FilterIterator trailing = new FilterIterator(this.childIterator(canvas, forward), new TrailingElementFilter(this, canvas));
      FilterIterator leading = new FilterIterator(this.childIterator(canvas, forward), new LeadingElementFilter(this, canvas));
      CompositeIterator combined = new CompositeIterator(leading, trailing, forward);
      return new CanvasElementIterator(canvas, combined, mode, forward);
   }

   private Iterator childIterator(Canvas canvas, boolean forward) {
      // The delegate always gets mode 3 here; the caller's mode only reaches
      // CanvasElementIterator.
      return forward ? this.delegate.iterateForward(canvas, 3) : this.delegate.iterateBackward(canvas, 3);
   }

   private boolean matchesElement(Object element, Canvas canvas) {
      return element instanceof Node2 && this.matchesNode(canvas, (Node2) element)
            || element instanceof Edge2 && this.matchesEdge(canvas, (Edge2) element);
   }

   private boolean matchesNode(Canvas canvas, Node2 node) {
      // Direct tests come first; the registry is consulted only when all three fail, fallback is
      // on and a registry exists, and the resolved node is then tested recursively, so a null
      // resolution or an absent registry gives false.
      if (!canvas.isNodeMarked(node) && !this.anyChildFlagged(canvas, node) && !this.hasFlaggedChildren(canvas, node)) {
         if (this.fallbackEnabled) {
            NodePainterRegistry registry = canvas.getPainterRegistry();
            if (registry != null) {
               Node2 resolved = registry.resolve(node);
               return resolved != null && this.matchesNode(canvas, resolved);
            }
         }

         return false;
      }

      return true;
   }

   private boolean matchesEdge(Canvas canvas, Edge2 edge) {
      boolean result;
      // The edge's own marks are tested before its endpoints, and the source before the target, so
      // the target is not tested when the source matches.
      if (canvas.isEdgeMarked(edge) || this.anyEdgeFlagged(canvas, edge)) {
         result = true;
         return result;
      }

      result = this.matchesNode(canvas, edge.getSource());
      if (result) {
         return result;
      }

      result = this.matchesNode(canvas, edge.getTarget());
      return result;
   }

   /**
    * True at the first entry of the node's GraphObject whose FlagHolder reports active; an empty
    * object gives false.
    */
   private boolean hasFlaggedChildren(Canvas canvas, Node2 node) {
      boolean unchecked = GraphObject.unchecked;
      GraphObject nodeObject = canvas.getNodeObject(node);
      if (nodeObject.count() > 0) {
         Iterator iterator = nodeObject.iterator();
         while (iterator.hasNext()) {
            boolean active = ((FlagHolder) iterator.next()).isActive();
            while (active) {
               if (!unchecked) {
                  return true;
               }
            }
         }
      }

      return false;
   }

   /**
    * Scans the node's entries by index and stops at the first flagged one; with no entries the
    * result is false.
    */
   private boolean anyChildFlagged(Canvas canvas, Node2 node) {
      boolean unchecked = GraphObject.unchecked;
      GraphObject nodeObject = canvas.getNodeObject(node);
      int index = 0;

      boolean flagged;
      while(true) {
         if (index < nodeObject.size()) {
            flagged = nodeObject.get(index).isFlagged();
            if (unchecked) {
               break;
            }

            if (!flagged) {
               ++index;
               if (!unchecked) {
                  continue;
               }
            }

            flagged = true;
            break;
         }

         flagged = false;
         break;
      }

      return flagged;
   }

   /**
    * Same index scan as anyChildFlagged, over the entries of the edge's EdgeStyleEditor.
    */
   private boolean anyEdgeFlagged(Canvas canvas, Edge2 edge) {
      boolean unchecked = GraphObject.unchecked;
      EdgeStyleEditor editor = canvas.getEdgeObject(edge);
      int index = 0;

      boolean flagged;
      while(true) {
         if (index < editor.size()) {
            flagged = editor.get(index).isFlagged();
            if (unchecked) {
               break;
            }

            if (!flagged) {
               ++index;
               if (!unchecked) {
                  continue;
               }
            }

            flagged = true;
            break;
         }

         flagged = false;
         break;
      }

      return flagged;
   }

   // Gives the element filters access to the private matching logic.
   static boolean elementMatches(PathIteratorFactory factory, Object element, Canvas canvas) {
      return factory.matchesElement(element, canvas);
   }
}
