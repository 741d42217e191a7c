// Stand-in for the host platform's ExceptionUtil: stack traces as text.
package com.intellij.util;

import java.io.PrintWriter;
import java.io.StringWriter;

public final class ExceptionUtil {
  private ExceptionUtil() {
  }

  public static String getThrowableText(Throwable t) {
    StringWriter writer = new StringWriter();
    t.printStackTrace(new PrintWriter(writer));
    return writer.toString();
  }

  /** The calling thread's stack, as text. */
  public static String currentStackTrace() {
    return getThrowableText(new Throwable("Current stack"));
  }
}
