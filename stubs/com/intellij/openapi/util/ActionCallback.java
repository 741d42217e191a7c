// Stand-in for the host platform's ActionCallback: the end of something that runs later, told to waiting callbacks once.
package com.intellij.openapi.util;

import java.util.ArrayList;
import java.util.List;

public class ActionCallback {
  private boolean myProcessed;
  private final List<Runnable> myDone = new ArrayList<>();

  public synchronized boolean isProcessed() {
    return myProcessed;
  }

  /** Marks it done and runs the callbacks waiting for that; a second call does nothing. */
  public void setDone() {
    List<Runnable> callbacks;
    synchronized (this) {
      if (myProcessed) return;
      myProcessed = true;
      callbacks = new ArrayList<>(myDone);
      myDone.clear();
    }
    callbacks.forEach(Runnable::run);
  }

  public Runnable createSetDoneRunnable() {
    return this::setDone;
  }

  /** Runs [runnable] once it is done (now when it is). */
  public ActionCallback doWhenDone(Runnable runnable) {
    synchronized (this) {
      if (!myProcessed) {
        myDone.add(runnable);
        return this;
      }
    }
    runnable.run();
    return this;
  }
}
