// Stand-in for the host platform's Disposable: something that releases what it holds.
package com.intellij.openapi;

public interface Disposable {
  void dispose();

  interface Parent extends Disposable {
    void beforeTreeDispose();
  }
}
