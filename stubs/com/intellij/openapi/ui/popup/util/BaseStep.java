// Stand-in for the host platform's BaseStep: a popup step with a final runnable set by doFinalStep.
package com.intellij.openapi.ui.popup.util;

import com.intellij.openapi.ui.popup.PopupStep;

public abstract class BaseStep<T> implements PopupStep<T> {
  private Runnable myFinalRunnable;

  @Override
  public boolean isSpeedSearchEnabled() {
    return false;
  }

  @Override
  public boolean isAutoSelectionEnabled() {
    return true;
  }

  @Override
  public void canceled() {
  }

  @Override
  public Runnable getFinalRunnable() {
    return myFinalRunnable;
  }

  /** Closes the popup and then runs [runnable]. */
  public PopupStep<?> doFinalStep(Runnable runnable) {
    myFinalRunnable = runnable;
    return FINAL_CHOICE;
  }
}
