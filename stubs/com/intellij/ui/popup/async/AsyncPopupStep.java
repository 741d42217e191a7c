// Stand-in for the host platform's AsyncPopupStep: the step of a submenu that comes later; the popup opens it once the promise has it.
package com.intellij.ui.popup.async;

import com.intellij.openapi.ui.popup.PopupStep;
import org.jetbrains.concurrency.AsyncPromise;

public class AsyncPopupStep implements PopupStep<Object> {
  private final AsyncPromise<? extends PopupStep<?>> myPromise;

  public AsyncPopupStep(AsyncPromise<? extends PopupStep<?>> promise) {
    myPromise = promise;
  }

  public AsyncPromise<? extends PopupStep<?>> getPromise() {
    return myPromise;
  }

  @Override
  public String getTitle() {
    return null;
  }

  @Override
  public PopupStep<?> onChosen(Object selectedValue, boolean finalChoice) {
    return FINAL_CHOICE;
  }

  @Override
  public boolean hasSubstep(Object selectedValue) {
    return false;
  }

  @Override
  public void canceled() {
  }

  @Override
  public boolean isSpeedSearchEnabled() {
    return false;
  }

  @Override
  public boolean isAutoSelectionEnabled() {
    return false;
  }

  @Override
  public Runnable getFinalRunnable() {
    return null;
  }
}
