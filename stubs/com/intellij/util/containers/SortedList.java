// Stand-in for the host platform's SortedList: a list kept in the order of its comparator, an added element
// going after the equal ones already there.
package com.intellij.util.containers;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

public class SortedList<T> extends AbstractList<T> {
  private final Comparator<? super T> myComparator;
  private final List<T> myDelegate = new ArrayList<>();

  public SortedList(Comparator<? super T> comparator) {
    myComparator = comparator;
  }

  public Comparator<? super T> getComparator() {
    return myComparator;
  }

  @Override
  public boolean add(T t) {
    int low = 0;
    int high = myDelegate.size();
    while (low < high) {
      int mid = (low + high) >>> 1;
      if (myComparator.compare(myDelegate.get(mid), t) <= 0) low = mid + 1;
      else high = mid;
    }
    myDelegate.add(low, t);
    modCount++;
    return true;
  }

  @Override
  public void add(int index, T element) {
    add(element);
  }

  @Override
  public T get(int index) {
    return myDelegate.get(index);
  }

  @Override
  public T remove(int index) {
    modCount++;
    return myDelegate.remove(index);
  }

  @Override
  public int size() {
    return myDelegate.size();
  }
}
