// Stand-in for the host platform's CollectionListModel: a Swing list model over a list it owns.
package com.intellij.ui;

import javax.swing.AbstractListModel;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class CollectionListModel<T> extends AbstractListModel<T> {
  private final List<T> myItems = new ArrayList<>();

  public CollectionListModel() {
  }

  @Override
  public int getSize() {
    return myItems.size();
  }

  @Override
  public T getElementAt(int index) {
    return myItems.get(index);
  }

  public boolean isEmpty() {
    return myItems.isEmpty();
  }

  /** The list itself, not a copy. */
  public List<T> getInternalList() {
    return myItems;
  }

  public void add(int index, T element) {
    myItems.add(index, element);
    fireIntervalAdded(this, index, index);
  }

  public void add(T element) {
    add(myItems.size(), element);
  }

  public void addAll(int index, Collection<? extends T> elements) {
    if (elements.isEmpty()) return;
    myItems.addAll(index, elements);
    fireIntervalAdded(this, index, index + elements.size() - 1);
  }

  /** Removes the elements from [startIndex] to [endIndex], both included. */
  public void removeRange(int startIndex, int endIndex) {
    if (startIndex > endIndex) return;
    myItems.subList(startIndex, endIndex + 1).clear();
    fireIntervalRemoved(this, startIndex, endIndex);
  }

  public void fireContentsChanged(Object source, int index0, int index1) {
    super.fireContentsChanged(source, index0, index1);
  }
}
