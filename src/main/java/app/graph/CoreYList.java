package app.graph;

import java.util.AbstractCollection;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * A doubly linked list whose cells ({@link HullNode}) can be held and used to insert or remove in
 * place.
 */
public class CoreYList extends AbstractCollection {
  HullNode first;
  HullNode last;
  int size;

  public CoreYList() {
  }

  public CoreYList(PointIterator c) {
    for (; c.ok(); c.advance()) {
      addLast(c.current());
    }
  }

  public CoreYList(Collection c) {
    for (Iterator it = c.iterator(); it.hasNext(); ) {
      addLast(it.next());
    }
  }

  public CoreYList(Iterator it) {
    while (it.hasNext()) {
      addLast(it.next());
    }
  }

  public CoreYList(Object[] items) {
    for (int i = 0; i < items.length; i++) {
      addLast(items[i]);
    }
  }

  public int size() {
    return size;
  }

  public boolean isEmpty() {
    return size == 0;
  }

  public HullNode addFirst(Object o) {
    return first == null ? link(new HullNode(o), null, null) : insertBefore(o, first);
  }

  public HullNode addLast(Object o) {
    return last == null ? link(new HullNode(o), null, null) : insertAfter(o, last);
  }

  public boolean add(Object o) {
    addLast(o);
    return true;
  }

  public HullNode append(Object o) {
    return addLast(o);
  }

  public HullNode appendCell(Object o) {
    return addLast(o);
  }

  public void push(Object o) {
    addFirst(o);
  }

  public HullNode insertAfter(Object o, HullNode cell) {
    if (cell == null) {
      return addFirst(o);
    }
    return link(new HullNode(o), cell, cell.next);
  }

  public HullNode insertBefore(Object o, HullNode cell) {
    if (cell == null) {
      return addLast(o);
    }
    return link(new HullNode(o), cell.prev, cell);
  }

  private HullNode link(HullNode c, HullNode before, HullNode after) {
    c.list = this;
    c.prev = before;
    c.next = after;
    if (before == null) {
      first = c;
    } else {
      before.next = c;
    }
    if (after == null) {
      last = c;
    } else {
      after.prev = c;
    }
    size++;
    return c;
  }

  /**
   * Unlinks the cell and returns the element it held.
   */
  public Object remove(HullNode cell) {
    if (cell.prev == null) {
      first = cell.next;
    } else {
      cell.prev.next = cell.next;
    }
    if (cell.next == null) {
      last = cell.prev;
    } else {
      cell.next.prev = cell.prev;
    }
    cell.list = null;
    size--;
    return cell.value;
  }

  public Object removeCell(HullNode cell) {
    return remove(cell);
  }

  public boolean remove(Object o) {
    HullNode c = findCell(o);
    if (c == null) {
      return false;
    }
    remove(c);
    return true;
  }

  /**
   * Removes the element the cursor stands on; the cursor must come from {@link #cursor()}. The
   * cursor stays on the removed element, and moving on reaches the element that followed it.
   */
  public Object removeAt(PointIterator c) {
    return remove(((ListCursor) c).cell);
  }

  public HullNode findCell(Object o) {
    for (HullNode c = first; c != null; c = c.next) {
      if (o == null ? c.value == null : o.equals(c.value)) {
        return c;
      }
    }
    return null;
  }

  public int indexOf(Object o) {
    int i = 0;
    for (HullNode c = first; c != null; c = c.next, i++) {
      if (o == null ? c.value == null : o.equals(c.value)) {
        return i;
      }
    }
    return -1;
  }

  public boolean contains(Object o) {
    return findCell(o) != null;
  }

  public HullNode firstCell() {
    return first;
  }

  public HullNode lastCell() {
    return last;
  }

  public Object first() {
    if (first == null) {
      throw new NoSuchElementException();
    }
    return first.value;
  }

  public Object last() {
    if (last == null) {
      throw new NoSuchElementException();
    }
    return last.value;
  }

  public Object peek() {
    return first == null ? null : first.value;
  }

  /**
   * Removes and returns the first element, or null when the list is empty.
   */
  public Object poll() {
    return first == null ? null : remove(first);
  }

  public Object removeFirst() {
    return pop();
  }

  public Object pop() {
    if (first == null) {
      throw new NoSuchElementException();
    }
    return remove(first);
  }

  public Object popLast() {
    if (last == null) {
      throw new NoSuchElementException();
    }
    return remove(last);
  }

  /**
   * The cell after c, wrapping from the last cell to the first.
   */
  public HullNode next(HullNode c) {
    return c.next != null ? c.next : first;
  }

  /**
   * The cell before c, wrapping from the first cell to the last.
   */
  public HullNode prev(HullNode c) {
    return c.prev != null ? c.prev : last;
  }

  public Object get(int index) {
    if (index < 0 || index >= size) {
      throw new IndexOutOfBoundsException(String.valueOf(index));
    }
    HullNode c = first;
    for (int i = 0; i < index; i++) {
      c = c.next;
    }
    return c.value;
  }

  public void clear() {
    for (HullNode c = first; c != null; c = c.next) {
      c.list = null;
    }
    first = last = null;
    size = 0;
  }

  public void appendAll(PointIterator c) {
    for (; c.ok(); c.advance()) {
      addLast(c.current());
    }
  }

  public void reverse() {
    HullNode c = first;
    while (c != null) {
      HullNode n = c.next;
      c.next = c.prev;
      c.prev = n;
      c = n;
    }
    HullNode f = first;
    first = last;
    last = f;
  }

  /**
   * Sorts by the elements' natural order.
   */
  public void sort() {
    sort(null);
  }

  /**
   * Stable sort; the cells keep their places, their elements are rearranged.
   */
  public void sort(Comparator comparator) {
    ArrayList values = new ArrayList(this);
    Collections.sort(values, comparator);
    HullNode c = first;
    for (int i = 0; i < values.size(); i++, c = c.next) {
      c.value = values.get(i);
    }
  }

  public PointIterator iterator() {
    return cursor();
  }

  public PointIterator cursor() {
    return new ListCursor(this);
  }

  public String toString() {
    return new ArrayList(this).toString();
  }
}
