// Stand-in for the host platform's BaseListPopupStep: a list step over a list of values, shown by their toString.
package com.intellij.openapi.ui.popup.util;

import com.intellij.openapi.ui.popup.ListPopupStep;
import com.intellij.openapi.ui.popup.ListSeparator;
import com.intellij.openapi.ui.popup.PopupStep;

import javax.swing.Icon;
import java.util.ArrayList;
import java.util.List;

public class BaseListPopupStep<T> extends BaseStep<T> implements ListPopupStep<T> {
  private final String myTitle;
  private final List<T> myValues;

  public BaseListPopupStep(String title, List<? extends T> values) {
    myTitle = title;
    myValues = new ArrayList<>(values);
  }

  @Override
  public String getTitle() {
    return myTitle;
  }

  /** The values; the list is the step's own, so changing it changes what the popup shows once it syncs. */
  @Override
  public List<T> getValues() {
    return myValues;
  }

  @Override
  public PopupStep<?> onChosen(T selectedValue, boolean finalChoice) {
    return FINAL_CHOICE;
  }

  @Override
  public boolean hasSubstep(T selectedValue) {
    return false;
  }

  @Override
  public boolean isSelectable(T value) {
    return true;
  }

  @Override
  public Icon getIconFor(T value) {
    return null;
  }

  @Override
  public String getTextFor(T value) {
    return String.valueOf(value);
  }

  @Override
  public ListSeparator getSeparatorAbove(T value) {
    return null;
  }

  @Override
  public int getDefaultOptionIndex() {
    return 0;
  }

  @Override
  public boolean isSpeedSearchEnabled() {
    return true;
  }
}
