// Stand-in for the host platform's CollectionComboBoxModel: a combo box model over a list, with a selection.
package com.intellij.ui;

import javax.swing.AbstractListModel;
import javax.swing.ComboBoxModel;
import java.util.ArrayList;
import java.util.List;

public class CollectionComboBoxModel<T> extends AbstractListModel<T> implements ComboBoxModel<T> {
  private final List<T> myItems;
  private Object mySelection;

  public CollectionComboBoxModel(List<T> items, T selection) {
    myItems = new ArrayList<>(items);
    mySelection = selection;
  }

  @Override
  public int getSize() {
    return myItems.size();
  }

  @Override
  public T getElementAt(int index) {
    return myItems.get(index);
  }

  @Override
  public void setSelectedItem(Object item) {
    // Fires even when the item is already the selection; the platform's model fires only when the
    // selection changes.
    mySelection = item;
    fireContentsChanged(this, -1, -1);
  }

  @Override
  public Object getSelectedItem() {
    return mySelection;
  }

  public List<T> getItems() {
    return new ArrayList<>(myItems);
  }
}
