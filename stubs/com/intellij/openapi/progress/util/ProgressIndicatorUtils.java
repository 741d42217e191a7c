// Stand-in for the host platform's ProgressIndicatorUtils: runs work that gives way (is cancelled) when a write action starts.
package com.intellij.openapi.progress.util;

import com.intellij.openapi.Disposable;
import com.intellij.openapi.application.ApplicationListener;
import com.intellij.openapi.application.ex.ApplicationEx;
import com.intellij.openapi.util.Disposer;

public final class ProgressIndicatorUtils {
  private ProgressIndicatorUtils() {
  }

  /** Runs [action]; [cancelAction] runs if a write action starts meanwhile. */
  public static void runActionAndCancelBeforeWrite(ApplicationEx application, Runnable cancelAction, Runnable action) {
    Disposable listening = Disposer.newDisposable();
    application.addApplicationListener(new ApplicationListener() {
      @Override
      public void beforeWriteActionStart(Object writeAction) {
        cancelAction.run();
      }
    }, listening);
    try {
      action.run();
    }
    finally {
      Disposer.dispose(listening);
    }
  }
}
