// Stand-in for the host platform's ListPopupStepEx: a list step with tooltips, secondary texts and an empty text.
package com.intellij.openapi.ui.popup;

import com.intellij.util.ui.StatusText;

public interface ListPopupStepEx<T> extends ListPopupStep<T> {
  String getTooltipTextFor(T value);

  void setEmptyText(StatusText emptyText);

  default String getSecondaryTextFor(T value) {
    return null;
  }
}
