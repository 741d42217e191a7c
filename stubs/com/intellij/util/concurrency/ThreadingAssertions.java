// Stand-in for the host platform's ThreadingAssertions: this stand-in has no read/write lock and
// no event thread rule, so the checks pass.
package com.intellij.util.concurrency;

public final class ThreadingAssertions {
  private ThreadingAssertions() {
  }

  public static void softAssertReadAccess() {
  }

  public static void assertEventDispatchThread() {
  }
}
