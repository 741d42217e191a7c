// Stand-in for the host platform's PopupStep: what a popup shows and what choosing in it does.
package com.intellij.openapi.ui.popup;

public interface PopupStep<T> {
  /** Returned by onChosen when the choice closes the popup; the step's final runnable then runs. */
  PopupStep<?> FINAL_CHOICE = null;

  String getTitle();

  /** Called when [selectedValue] is chosen; returns the step of the submenu to open, or FINAL_CHOICE. */
  PopupStep<?> onChosen(T selectedValue, boolean finalChoice);

  boolean hasSubstep(T selectedValue);

  /** Called when the popup closes without a choice. */
  void canceled();

  boolean isSpeedSearchEnabled();

  boolean isAutoSelectionEnabled();

  /** What runs once the popup has closed after a final choice; null for nothing. */
  Runnable getFinalRunnable();
}
