// Stand-in for the host platform's Update: a unit of work for a MergingUpdateQueue; equal identities merge.
package com.intellij.util.ui.update;

import java.util.Objects;

public abstract class Update implements Runnable {
  private final Object myIdentity;

  public Update(Object identity) {
    myIdentity = identity;
  }

  public Object getIdentity() {
    return myIdentity;
  }

  @Override
  public boolean equals(Object o) {
    return o instanceof Update && Objects.equals(myIdentity, ((Update)o).myIdentity);
  }

  @Override
  public int hashCode() {
    return Objects.hashCode(myIdentity);
  }

  /** A disposed update is dropped by its queue instead of run. */
  public boolean isDisposed() {
    return false;
  }
}
