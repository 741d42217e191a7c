// Stand-in for the host platform's MergingUpdateQueue: queued updates wait the merging time span, an update
// replaces a queued one of equal identity, and the updates then run in order on the UI thread (or, for a queue made so, on
// a pooled thread).
package com.intellij.util.ui.update;

import com.intellij.openapi.Disposable;
import com.intellij.openapi.util.Disposer;

import javax.swing.JComponent;
import java.awt.EventQueue;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

public class MergingUpdateQueue implements Disposable {
  public static final JComponent ANY_COMPONENT = null;

  private static final ScheduledExecutorService TIMER = Executors.newSingleThreadScheduledExecutor(r -> {
    Thread thread = new Thread(r, "MergingUpdateQueue timer");
    thread.setDaemon(true);
    return thread;
  });

  private final String myName;
  private final int myMergingTimeSpan;
  private final Map<Object, Update> myQueued = new LinkedHashMap<>();
  private boolean myActive;
  private boolean myDisposed;
  private ScheduledFuture<?> myFlush;

  public MergingUpdateQueue(String name, int mergingTimeSpan, boolean isActive, JComponent modalityStateComponent, Disposable parent) {
    myName = name;
    myMergingTimeSpan = mergingTimeSpan;
    myActive = isActive;
    if (parent != null) Disposer.register(parent, this);
  }

  public MergingUpdateQueue(String name, int mergingTimeSpan, boolean isActive, JComponent modalityStateComponent, Disposable parent,
                            JComponent activationComponent, boolean executeInDispatchThread) {
    this(name, mergingTimeSpan, isActive, modalityStateComponent, parent);
    myOnUiThread = executeInDispatchThread;
  }

  /** Whether the queued updates run on the UI thread (else on a pooled thread, one after another). */
  private boolean myOnUiThread = true;
  private static final java.util.concurrent.ExecutorService POOL = Executors.newSingleThreadExecutor(r -> {
    Thread thread = new Thread(r, "MergingUpdateQueue pool");
    thread.setDaemon(true);
    return thread;
  });

  private boolean myPassThrough;
  private boolean myRestartTimerOnAdd;

  public MergingUpdateQueue(String name, int mergingTimeSpan, boolean isActive, JComponent modalityStateComponent, Disposable parent,
                            JComponent activationComponent, com.intellij.util.Alarm.ThreadToUse thread) {
    this(name, mergingTimeSpan, isActive, modalityStateComponent, parent);
  }

  /** With this on, each queued update makes the queue wait the whole merging time span again. */
  public MergingUpdateQueue setRestartTimerOnAdd(boolean restart) {
    myRestartTimerOnAdd = restart;
    return this;
  }

  public boolean isPassThrough() {
    return myPassThrough;
  }

  /** With pass-through on, an update runs at once when queued. */
  public void setPassThrough(boolean passThrough) {
    myPassThrough = passThrough;
  }

  public boolean getPassThrough() {
    return myPassThrough;
  }

  public synchronized void queue(Update update) {
    if (myDisposed) return;
    if (myPassThrough) {
      update.run();
      return;
    }
    myQueued.remove(update.getIdentity());
    myQueued.put(update.getIdentity(), update);
    if (myActive && myFlush != null && myRestartTimerOnAdd && myFlush.cancel(false)) myFlush = null;
    if (myActive && myFlush == null) {
      myFlush = TIMER.schedule(() -> { if (myOnUiThread) EventQueue.invokeLater(this::flush); else POOL.execute(this::flush); }, myMergingTimeSpan, TimeUnit.MILLISECONDS);
    }
  }

  public synchronized void cancelAllUpdates() {
    myQueued.clear();
  }

  public synchronized boolean isEmpty() {
    return myQueued.isEmpty();
  }

  /** Runs what is queued now, on the calling thread. */
  public void flush() {
    List<Update> updates;
    synchronized (this) {
      myFlush = null;
      if (myDisposed) return;
      updates = new ArrayList<>(myQueued.values());
      myQueued.clear();
    }
    for (Update update : updates) if (!update.isDisposed()) update.run();
  }

  @Override
  public synchronized void dispose() {
    myDisposed = true;
    myQueued.clear();
    if (myFlush != null) myFlush.cancel(false);
  }

  @Override
  public String toString() {
    return "MergingUpdateQueue " + myName;
  }
}
