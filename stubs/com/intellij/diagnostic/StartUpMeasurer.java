// Stand-in for the host platform's StartUpMeasurer: when the process started, in nanoseconds.
package com.intellij.diagnostic;

import java.lang.management.ManagementFactory;

public final class StartUpMeasurer {
  private static final long START = System.nanoTime() - ManagementFactory.getRuntimeMXBean().getUptime() * 1_000_000;

  public static long getStartTime() {
    return START;
  }

  public static long getCurrentTime() {
    return System.nanoTime();
  }
}
