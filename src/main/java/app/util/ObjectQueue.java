/*
 * Keeps items in a ring: head is the slot of the oldest item, and count items follow it, wrapping
 * past the end of the array.
 */
package app.util;

/**
 * A first-in first-out queue of objects in a growing ring buffer.
 */
public class ObjectQueue {
  private Object[] items;
  private int head;
  private int count;

  public ObjectQueue(int capacity) {
    items = new Object[Math.max(1, capacity)];
  }

  public void enqueue(Object o) {
    if (count == items.length) {
      // When the ring is full, copies the items oldest first into an array twice as large, so head
      // can restart at 0.
      Object[] grown = new Object[items.length * 2];
      for (int i = 0; i < count; i++) {
        grown[i] = items[(head + i) % items.length];
      }
      items = grown;
      head = 0;
    }
    items[(head + count) % items.length] = o;
    count++;
  }

  public Object dequeue() {
    if (count == 0) {
      throw new java.util.NoSuchElementException();
    }
    Object o = items[head];
    // Clearing the slot drops the queue's reference to the dequeued object.
    items[head] = null;
    head = (head + 1) % items.length;
    count--;
    return o;
  }

  public boolean isEmpty() {
    return count == 0;
  }

  public int size() {
    return count;
  }
}
