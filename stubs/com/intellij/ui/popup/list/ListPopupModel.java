// Stand-in for the host platform's ListPopupModel: the step's values a list popup shows, less those the speed search hides.
package com.intellij.ui.popup.list;

import com.intellij.openapi.ui.popup.ListPopupStep;

import javax.swing.AbstractListModel;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class ListPopupModel<T> extends AbstractListModel<T> {
  private final ListPopupStep<T> myStep;
  private final List<T> myShown = new ArrayList<>();
  private String myFilter = "";

  public ListPopupModel(ListPopupStep<T> step) {
    myStep = step;
    syncModel();
  }

  /**
   * Takes the step's values anew. A step that filters its own values shows them all; for another one the typed
   * filter keeps the values whose text holds it, whatever the case.
   */
  public void syncModel() {
    int oldSize = myShown.size();
    myShown.clear();
    if (oldSize > 0) fireIntervalRemoved(this, 0, oldSize - 1);
    String filter = myFilter.toLowerCase(Locale.ROOT);
    for (T value : myStep.getValues()) {
      if (myStep instanceof FilterableListPopupStep || filter.isEmpty() || myStep.getTextFor(value).toLowerCase(Locale.ROOT).contains(filter)) {
        myShown.add(value);
      }
    }
    if (!myShown.isEmpty()) fireIntervalAdded(this, 0, myShown.size() - 1);
  }

  void setFilter(String filter) {
    myFilter = filter == null ? "" : filter;
    syncModel();
  }

  String getFilter() {
    return myFilter;
  }

  @Override
  public int getSize() {
    return myShown.size();
  }

  @Override
  public T getElementAt(int index) {
    return myShown.get(index);
  }
}
