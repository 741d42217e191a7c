// Stand-in for the host platform's ProgressManager: cancellation by thread interruption.
package com.intellij.openapi.progress;

import com.intellij.openapi.util.ThrowableComputable;

public class ProgressManager {
  private static final ProgressManager INSTANCE = new ProgressManager();

  public static ProgressManager getInstance() {
    return INSTANCE;
  }

  public static void checkCanceled() {
    if (Thread.currentThread().isInterrupted()) {
      throw new ProcessCanceledException();
    }
  }

  public <T, E extends Exception> T computeInNonCancelableSection(ThrowableComputable<T, E> computable) throws E {
    return computable.compute();
  }
}
