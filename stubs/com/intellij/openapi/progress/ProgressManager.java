// Stand-in for the host platform's ProgressManager: the cancellation check of running work (an interrupted thread counts as cancelled).
package com.intellij.openapi.progress;

public class ProgressManager {
  public static void checkCanceled() throws ProcessCanceledException {
    if (Thread.currentThread().isInterrupted()) throw new ProcessCanceledException();
  }
}
