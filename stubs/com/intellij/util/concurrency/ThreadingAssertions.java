// Stand-in for the host platform's ThreadingAssertions: checks which thread code runs on (the UI thread is the AWT event thread).
package com.intellij.util.concurrency;

import java.awt.EventQueue;

public final class ThreadingAssertions {
  private ThreadingAssertions() {
  }

  public static void assertBackgroundThread() {
    if (EventQueue.isDispatchThread()) throw new IllegalStateException("Must not be called on the UI thread");
  }

  public static void assertEventDispatchThread() {
    if (!EventQueue.isDispatchThread()) throw new IllegalStateException("Must be called on the UI thread");
  }

  /** Fails when the calling thread holds read access (the UI thread always does). */
  public static void assertNoReadAccess() {
    com.intellij.openapi.application.Application app = com.intellij.openapi.application.ApplicationManager.getApplication();
    if (app != null && app.isReadAccessAllowed()) throw new IllegalStateException("Must not be called with read access");
  }


  public static void softAssertReadAccess() {
  }
}
