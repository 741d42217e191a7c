// Stand-in for the host platform's ReadAction: runs the action under the application's read lock
// (at once when there is no application).
package com.intellij.openapi.application;

import com.intellij.openapi.util.ThrowableComputable;

public final class ReadAction {
  private ReadAction() {
  }

  public static <T, E extends Throwable> T compute(ThrowableComputable<T, E> action) throws E {
    final Application application = ApplicationManager.getApplication();
    if (application == null) return action.compute();
    final Object[] result = new Object[1];
    final Throwable[] failure = new Throwable[1];
    application.runReadAction(() -> {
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

  public static <E extends Throwable> void run(ThrowableRunnable<E> action) throws E {
    compute(() -> {
      action.run();
      return null;
    });
  }

  @FunctionalInterface
  public interface ThrowableRunnable<E extends Throwable> {
    void run() throws E;
  }
}
