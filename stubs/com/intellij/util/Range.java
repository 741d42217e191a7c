// Stand-in for the host platform's Range.
package com.intellij.util;

public class Range<T extends Comparable<? super T>> {
  private final T myFrom;
  private final T myTo;

  public Range(T from, T to) {
    myFrom = from;
    myTo = to;
  }

  public T getFrom() {
    return myFrom;
  }

  public T getTo() {
    return myTo;
  }

  public boolean isWithin(T value) {
    return myFrom.compareTo(value) <= 0 && value.compareTo(myTo) <= 0;
  }

  @Override
  public String toString() {
    return "(" + myFrom + "," + myTo + ")";
  }

  /**
   * Whether the value lies in the range; the upper bound counts only when inclusive.
   */
  public boolean isWithin(T value, boolean inclusiveTo) {
    return myFrom.compareTo(value) <= 0 && (inclusiveTo ? value.compareTo(myTo) <= 0 : value.compareTo(myTo) < 0);
  }
}
