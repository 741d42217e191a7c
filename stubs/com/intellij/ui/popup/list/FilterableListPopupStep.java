// Stand-in for the host platform's FilterableListPopupStep: a list step that filters its own values as the user types.
package com.intellij.ui.popup.list;

import com.intellij.openapi.ui.popup.ListPopupStep;

public interface FilterableListPopupStep<T> extends ListPopupStep<T> {
  /** The text typed into the popup's search, or null when it is cleared. */
  void updateFilter(String filter);

  /** The text of [value] the search looks at. */
  String getIndexedString(T value);
}
