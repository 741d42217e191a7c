// Stand-in for the host platform's ProgressManager: the cancellation check of running work (an interrupted thread counts as cancelled).
package com.intellij.openapi.progress;
import com.intellij.openapi.util.ThrowableComputable;

public class ProgressManager {
  public static void checkCanceled() throws ProcessCanceledException {
    if (Thread.currentThread().isInterrupted()) throw new ProcessCanceledException();
    kotlinx.coroutines.Job job = com.intellij.concurrency.ThreadContextKt.currentThreadContext().get(kotlinx.coroutines.Job.Key);
    if (job != null && !job.isActive()) throw new ProcessCanceledException();
  }

  private static final ProgressManager INSTANCE = new ProgressManager();

  public static ProgressManager getInstance() {
    return INSTANCE;
  }

  /** Runs [task] with an indicator of its own: a modal task at once on this thread, a backgroundable one on a pooled thread. */
  public void run(Task task) {
    ProgressIndicatorBase indicator = new ProgressIndicatorBase();
    indicator.setText(task.getTitle());
    Runnable work = () -> {
      indicator.start();
      try {
        task.run(indicator);
        if (indicator.isCanceled()) task.onCancel(); else task.onSuccess();
      }
      catch (ProcessCanceledException e) {
        task.onCancel();
      }
      catch (Throwable e) {
        task.onThrowable(e);
      }
      finally {
        indicator.stop();
        task.onFinished();
      }
    };
    if (task.isModal()) work.run();
    else {
      Thread thread = new Thread(work, "Task: " + task.getTitle());
      thread.setDaemon(true);
      thread.start();
    }
  }

  public <T, E extends Exception> T computeInNonCancelableSection(ThrowableComputable<T, E> computable) throws E {
    return computable.compute();
  }

  /** Runs [process] for [indicator]: not at all when it is already cancelled, and cancelled work ends in ProcessCanceledException. */
  public void runProcess(Runnable process, ProgressIndicator indicator) {
    if (indicator != null) indicator.checkCanceled();
    process.run();
    if (indicator != null) indicator.checkCanceled();
  }

  private static final ThreadLocal<ProgressIndicator> CURRENT = new ThreadLocal<>();

  /** The indicator of the progress this thread runs under, null outside one. */
  public ProgressIndicator getProgressIndicator() {
    return CURRENT.get();
  }

  /** Runs [process] on this thread under a new indicator; false when it was cancelled. */
  public boolean runProcessWithProgressSynchronously(Runnable process, String title, boolean canBeCanceled, com.intellij.openapi.project.Project project) {
    ProgressIndicatorBase indicator = new ProgressIndicatorBase();
    indicator.setText(title);
    ProgressIndicator outer = CURRENT.get();
    CURRENT.set(indicator);
    indicator.start();
    try {
      process.run();
    }
    catch (ProcessCanceledException e) {
      return false;
    }
    finally {
      indicator.stop();
      CURRENT.set(outer);
    }
    return !indicator.isCanceled();
  }
}
