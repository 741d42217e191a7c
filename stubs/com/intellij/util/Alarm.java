// Stand-in for the host platform's Alarm: runs requests after a delay on a pooled thread, cancelled with its parent.
package com.intellij.util;

import com.intellij.openapi.Disposable;
import com.intellij.openapi.util.Disposer;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

public class Alarm implements Disposable {
  public enum ThreadToUse { SWING_THREAD, POOLED_THREAD }

  private static final ScheduledExecutorService ourExecutor = Executors.newScheduledThreadPool(1, r -> {
    Thread thread = new Thread(r, "Alarm pool");
    thread.setDaemon(true);
    return thread;
  });

  private final ThreadToUse myThreadToUse;
  private final List<ScheduledFuture<?>> myRequests = new ArrayList<>();
  private volatile boolean myDisposed;

  /** An alarm that lives as long as the program. */
  public Alarm(ThreadToUse threadToUse) {
    myThreadToUse = threadToUse;
  }

  /** Like addRequest; this host has no modal dialogs to wait for, so [modalityState] changes nothing. */
  public void addRequest(Runnable request, int delayMillis, com.intellij.openapi.application.ModalityState modalityState) {
    addRequest(request, delayMillis);
  }

  /** An alarm running its requests on the UI thread, with no parent: its owner disposes of it or cancels its requests. */
  public Alarm() {
    myThreadToUse = ThreadToUse.SWING_THREAD;
  }

  /** An alarm running its requests on the UI thread, disposed with [parentDisposable]. */
  public Alarm(Disposable parentDisposable) {
    this(ThreadToUse.SWING_THREAD, parentDisposable);
  }

  public Alarm(ThreadToUse threadToUse, Disposable parentDisposable) {
    myThreadToUse = threadToUse;
    Disposer.register(parentDisposable, this);
  }

  private javax.swing.JComponent myComponent;

  /** An alarm on the UI thread whose component requests run only while [component] is shown. */
  public Alarm(javax.swing.JComponent component, Disposable parentDisposable) {
    this(ThreadToUse.SWING_THREAD, parentDisposable);
    myComponent = component;
  }

  /** Runs [request] on the UI thread after [delayMillis] if the alarm's component is showing then. */
  public void addComponentRequest(Runnable request, int delayMillis) {
    addRequest(() -> {
      if (myComponent == null || myComponent.isShowing()) request.run();
    }, delayMillis);
  }

  public void addRequest(Runnable request, int delayMillis) {
    if (myDisposed) return;
    synchronized (myRequests) {
      ScheduledFuture<?>[] self = new ScheduledFuture<?>[1];
      self[0] = ourExecutor.schedule(() -> {
        synchronized (myRequests) {
          myRequests.remove(self[0]);
        }
        if (myThreadToUse == ThreadToUse.SWING_THREAD) java.awt.EventQueue.invokeLater(request);
        else request.run();
      }, delayMillis, TimeUnit.MILLISECONDS);
      myRequests.add(self[0]);
    }
  }

  /** Cancels the requests not started yet; returns how many there were. */
  public int cancelAllRequests() {
    synchronized (myRequests) {
      int count = myRequests.size();
      for (ScheduledFuture<?> future : myRequests) future.cancel(false);
      myRequests.clear();
      return count;
    }
  }

  public boolean isEmpty() {
    synchronized (myRequests) {
      return myRequests.isEmpty();
    }
  }

  @Override
  public void dispose() {
    myDisposed = true;
    cancelAllRequests();
  }

  public boolean isDisposed() {
    return myDisposed;
  }
}
