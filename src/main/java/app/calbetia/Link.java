package app.calbetia;

/**
 * A list entry that holds a value, a counter and a reference to the next entry.
 */
class Link {
  Object value;
  int count;
  Link next;

  /**
   * Constructs a <code>Link</code> instance with <code>count=1</code> and
   * <code>next=null</code>.
   */
  Link(Object value) {
    super();
    // Every new entry starts with a count of one and no successor.
    count = 1;
    this.next = null;
    this.value = value;
  }
}
