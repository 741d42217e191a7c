// Stand-in for the host platform's AppExecutorUtil: named pools of daemon threads.
package com.intellij.util.concurrency;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

public final class AppExecutorUtil {
  private AppExecutorUtil() {
  }

  /** An executor running at most [maxThreads] tasks at a time, in submission order. */
  public static ExecutorService createBoundedApplicationPoolExecutor(String name, int maxThreads) {
    AtomicInteger count = new AtomicInteger();
    return Executors.newFixedThreadPool(maxThreads, r -> {
      Thread thread = new Thread(r, name + " " + count.incrementAndGet());
      thread.setDaemon(true);
      return thread;
    });
  }
}
