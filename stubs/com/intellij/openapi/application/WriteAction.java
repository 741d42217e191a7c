// Stand-in for the host platform's WriteAction: runs the action under the application's write lock
// (at once when there is no application).
package com.intellij.openapi.application;

import com.intellij.openapi.util.ThrowableComputable;

public final class WriteAction {
  private WriteAction() {
  }

  public static <E extends Throwable> void runAndWait(ReadAction.ThrowableRunnable<E> action) throws E {
    computeAndWait(() -> {
      action.run();
      return null;
    });
  }

  public static <T, E extends Throwable> T computeAndWait(ThrowableComputable<T, E> action) throws E {
    final Application application = ApplicationManager.getApplication();
    if (application == null) return action.compute();
    final Object[] result = new Object[1];
    final Throwable[] failure = new Throwable[1];
    application.runWriteAction(() -> {
      try {
        result[0] = action.compute();
      }
      catch (Throwable t) {
        failure[0] = t;
      }
    });
    if (failure[0] != null) {
      //noinspection unchecked
      throw (E)failure[0];
    }
    //noinspection unchecked
    return (T)result[0];
  }
}
