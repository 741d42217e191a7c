// Stand-in for the host platform's Cancellation: runs code that cancellation checks must not stop.
package com.intellij.openapi.progress;

import com.intellij.openapi.util.ThrowableComputable;

public final class Cancellation {
  private Cancellation() {
  }

  public static <T, E extends Exception> T computeInNonCancelableSection(ThrowableComputable<T, E> computable) throws E {
    return ProgressManager.getInstance().computeInNonCancelableSection(computable);
  }
}
