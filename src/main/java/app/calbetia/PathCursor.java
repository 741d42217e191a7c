package app.calbetia;

import app.graph.Edge2;
import app.graph.EdgeCursor;

/**
 * A cursor over the edges of a shortest directed path from source to target; with forward false
 * the path follows the edges against their direction. Only edges the filter accepts (all when it
 * is null) are used. The cursor is empty when there is no such path.
 */
class PathCursor implements EdgeCursor {
  private final EdgeCursor path;

  PathCursor(app.graph.Graph2 graph, app.graph.Node2 source, app.graph.Node2 target,
             boolean forward, app.util.Filter filter) {
    path = Paths.search(source, target, true, forward, filter).cursor();
  }

  public Edge2 edge() {
    return path.edge();
  }

  public Edge2 current() {
    return path.current();
  }

  public Edge2 next() {
    return path.next();
  }

  public boolean ok() {
    return path.ok();
  }

  public boolean valid() {
    return path.valid();
  }

  public boolean isValid() {
    return path.isValid();
  }

  public boolean hasNext() {
    return path.hasNext();
  }

  public boolean hasCurrent() {
    return path.hasCurrent();
  }

  public void advance() {
    path.advance();
  }

  public void prev() {
    path.prev();
  }

  public void toFirst() {
    path.toFirst();
  }

  public void reset() {
    path.reset();
  }

  public void rewind() {
    path.rewind();
  }

  public void toLast() {
    path.toLast();
  }

  public int size() {
    return path.size();
  }
}
