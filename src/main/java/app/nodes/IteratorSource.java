package app.nodes;

import java.util.Iterator;

/**
 * Gives the elements of a canvas in drawing order or back; mode bit 1 asks for nodes, bit 2 for
 * edges.
 */
public interface IteratorSource {
  Iterator iterateForward(Canvas canvas, int mode);

  Iterator iterateBackward(Canvas canvas, int mode);
}
