// Stand-in for the host platform's WriteAction: this stand-in has no read/write lock, so the action
// runs at once on the calling thread.
package com.intellij.openapi.application;

import com.intellij.openapi.util.ThrowableComputable;

public final class WriteAction {
  private WriteAction() {
  }

  public static <E extends Throwable> void runAndWait(ReadAction.ThrowableRunnable<E> action) throws E {
    action.run();
  }

  public static <T, E extends Throwable> T computeAndWait(ThrowableComputable<T, E> action) throws E {
    return action.compute();
  }
}
