/*
 * One link of the doubly linked chain an IntervalMap keeps; the map's methods set value, prev and
 * next directly.
 */
package app.util;

/**
 * An entry of an {@link IntervalMap}.
 */
public class IntervalNode {
  Object value;
  IntervalNode prev;
  IntervalNode next;

  IntervalNode(Object value) {
    this.value = value;
  }

  public Object getValue() {
    return value;
  }

  public IntervalNode next() {
    return next;
  }

  public IntervalNode previous() {
    return prev;
  }
}
