package app.util;

/**
 * A chain of entries whose values are comparable; each entry stands for the stretch from its value
 * up to the next entry's value.
 */
public class IntervalMap {
  private IntervalNode first;

  /**
   * Inserts the value after the entries that do not compare greater than it.
   */
  public IntervalNode addEntry(Comparable value) {
    IntervalNode at = floor(value);
    if (at == null) {
      IntervalNode n = new IntervalNode(value);
      n.next = first;
      if (first != null) {
        first.prev = n;
      }
      first = n;
      return n;
    }
    return insertAfter(at, value);
  }

  /**
   * The entry whose stretch holds key: the last entry not greater than key, or null when every
   * entry is greater.
   */
  public IntervalNode ceilingEntry(Comparable key) {
    return floor(key);
  }

  private IntervalNode floor(Comparable key) {
    IntervalNode found = null;
    for (IntervalNode n = first; n != null && key.compareTo(n.value) >= 0; n = n.next) {
      found = n;
    }
    return found;
  }

  /**
   * Puts a new entry right after the given one, whatever its value.
   */
  public IntervalNode insertAfter(IntervalNode at, Object value) {
    IntervalNode n = new IntervalNode(value);
    n.prev = at;
    n.next = at.next;
    if (at.next != null) {
      at.next.prev = n;
    }
    at.next = n;
    return n;
  }

  /**
   * Removes the entries from from through to, so that the entry before from links to the one
   * after to.
   */
  public void link(IntervalNode from, IntervalNode to) {
    IntervalNode before = from.prev;
    IntervalNode after = to.next;
    if (before == null) {
      first = after;
    } else {
      before.next = after;
    }
    if (after != null) {
      after.prev = before;
    }
  }

  public IntervalNode firstEntry() {
    return first;
  }
}
