package com.jetbrains.cidr.xcode.model;

import com.jetbrains.cidr.xcode.RWASupport;

/**
 * Access checks for one project file: a write marks the file modified, and after {@link #lock()}
 * (a file that is being saved or dropped) writes are refused.
 */
public class RWAChecker implements RWASupport.Checker {
  private volatile boolean myLocked;
  private volatile boolean myModified;

  @Override
  public void checkRead() {
  }

  @Override
  public void checkWrite() {
    if (myLocked) {
      throw new IllegalStateException("The project model is locked and cannot be changed");
    }
    myModified = true;
  }

  public void lock() {
    myLocked = true;
  }

  public void assertLocked() {
    if (!myLocked) {
      throw new IllegalStateException("The project model must be locked first");
    }
  }

  public boolean isModified() {
    return myModified;
  }

  public void resetModified() {
    myModified = false;
  }
}
