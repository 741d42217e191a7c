package app.nodes;

import app.graph.Edge2;
import app.graph.Node2;
import app.util.FilterIterator;
import app.util.ObjectFilter;

import java.util.Iterator;

/**
 * Keeps the elements of a canvas iteration the mode asks for: bit 1 nodes, bit 2 edges.
 */
final class CanvasElementIterator extends FilterIterator {
  CanvasElementIterator(final Canvas canvas, Iterator source, final int mode, boolean forward) {
    super(source, new ObjectFilter() {
      public boolean accept(Object o) {
        return (o instanceof Node2 && (mode & 1) != 0) || (o instanceof Edge2 && (mode & 2) != 0);
      }
    });
  }
}
