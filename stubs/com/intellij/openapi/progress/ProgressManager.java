// Stand-in for the host platform's ProgressManager: the cancellation check of running work (an interrupted thread counts as cancelled).
package com.intellij.openapi.progress;
import com.intellij.openapi.util.ThrowableComputable;

public class ProgressManager {
  public static void checkCanceled() throws ProcessCanceledException {
    if (Thread.currentThread().isInterrupted()) throw new ProcessCanceledException();
  }

  private static final ProgressManager INSTANCE = new ProgressManager();

  public static ProgressManager getInstance() {
    return INSTANCE;
  }

  public <T, E extends Exception> T computeInNonCancelableSection(ThrowableComputable<T, E> computable) throws E {
    return computable.compute();
  }
}
