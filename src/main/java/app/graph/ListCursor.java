/*
 * Walks the cells of a CoreYList by following each HullNode's links, so it sees changes made to
 * the live list. The field cell marks the position and is null once the walk runs off an end.
 * next() returns that element and steps on, remembering the cell for remove(). Nodes and Edges
 * narrow the returned elements to Node2 and Edge2.
 */
package app.graph;

/**
 * A cursor over the cells of a {@link CoreYList}; it follows the live list.
 */
class ListCursor implements PointIterator {
  final CoreYList list;
  HullNode cell;
  // the cell next() last passed, for remove()
  private HullNode passed;

  ListCursor(CoreYList list) {
    this.list = list;
    this.cell = list.first;
  }

  public boolean ok() {
    return cell != null;
  }

  public boolean valid() {
    return cell != null;
  }

  public boolean isValid() {
    return cell != null;
  }

  public boolean hasNext() {
    return cell != null;
  }

  public boolean hasCurrent() {
    return cell != null;
  }

  public Object current() {
    if (cell == null) {
      throw new java.util.NoSuchElementException();
    }
    return cell.value;
  }

  public Object next() {
    Object value = current();
    passed = cell;
    cell = cell.next;
    return value;
  }

  /**
   * Removes from the list the element next() last returned.
   */
  public void remove() {
    // Throws if next() has not been called, if remove() has already taken that element, or if the
    // cell's list field no longer points at this list.
    if (passed == null || passed.list != list) {
      throw new IllegalStateException();
    }
    list.remove(passed);
    passed = null;
  }

  public void advance() {
    if (cell != null) {
      cell = cell.next;
    }
  }

  public void prev() {
    // Once cell is null, advance() and prev() do nothing; only toFirst() or toLast() put the
    // cursor back on a cell.
    if (cell != null) {
      cell = cell.prev;
    }
  }

  public void toFirst() {
    cell = list.first;
  }

  public void reset() {
    toFirst();
  }

  public void rewind() {
    toFirst();
  }

  public void toLast() {
    cell = list.last;
  }

  public int size() {
    return list.size();
  }

  static class Nodes extends ListCursor implements NodeCursor {
    Nodes(CoreYList list) {
      super(list);
    }

    public Node2 node() {
      return (Node2) current();
    }

    public Node2 getNode() {
      return (Node2) current();
    }

    public Node2 current() {
      return (Node2) super.current();
    }

    public Node2 next() {
      return (Node2) super.next();
    }
  }

  static class Edges extends ListCursor implements EdgeCursor {
    Edges(CoreYList list) {
      super(list);
    }

    public Edge2 edge() {
      return (Edge2) current();
    }

    public Edge2 current() {
      return (Edge2) super.current();
    }

    public Edge2 next() {
      return (Edge2) super.next();
    }
  }
}
