// Stand-in for the host platform's PersistentStateComponent: a service whose state the host reads from and writes to its @State storage.
package com.intellij.openapi.components;

public interface PersistentStateComponent<T> {
  T getState();

  void loadState(T state);

  default void noStateLoaded() {
  }

  default void initializeComponent() {
  }
}
