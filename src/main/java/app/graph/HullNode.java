package app.graph;

/**
 * A cell of a {@link CoreYList}: holds one element and links to its neighbours.
 */
public class HullNode {
  Object value;
  HullNode prev;
  HullNode next;
  CoreYList list;

  HullNode(Object value) {
    this.value = value;
  }

  public Object getPoint() {
    return value;
  }

  public Object item() {
    return value;
  }

  public Object getValue() {
    return value;
  }

  /**
   * Replaces the element held by this cell.
   */
  public void addPoint(Object value) {
    this.value = value;
  }

  public void setValue(Object value) {
    this.value = value;
  }

  public HullNode next() {
    return next;
  }

  public HullNode prev() {
    return prev;
  }

  public CoreYList getList() {
    return list;
  }
}
