// Stand-in for the host platform's ListPopupStep: the items of a list popup and how each is shown.
package com.intellij.openapi.ui.popup;

import javax.swing.Icon;
import java.util.List;

public interface ListPopupStep<T> extends PopupStep<T> {
  List<T> getValues();

  boolean isSelectable(T value);

  Icon getIconFor(T value);

  String getTextFor(T value);

  ListSeparator getSeparatorAbove(T value);

  int getDefaultOptionIndex();

  /** Told when the step's values change, so the popup shows them anew. */
  interface ListPopupModelListener {
    void onModelChanged();
  }

  /** A step whose values change calls its listeners; others need none. */
  default void addListener(ListPopupModelListener listener) {
  }

  default void removeListener(ListPopupModelListener listener) {
  }
}
