// Stand-in for the host platform's ProgressIndicatorProvider: the cancellation check of running work.
package com.intellij.openapi.progress;

public class ProgressIndicatorProvider {
  public static void checkCanceled() throws ProcessCanceledException {
    ProgressManager.checkCanceled();
  }
}
