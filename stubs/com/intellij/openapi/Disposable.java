// Stand-in for the host platform's Disposable: something that releases what it holds.
package com.intellij.openapi;

public interface Disposable {
  void dispose();

  interface Parent extends Disposable {
    void beforeTreeDispose();
  }

  /** A disposable with nothing of its own to release. */
  interface Default extends Disposable {
    @Override
    default void dispose() { }
  }
}
