// Stand-in for the host platform's DataSink: where a component puts the data its actions may ask for.
package com.intellij.openapi.actionSystem;

public interface DataSink {
  <T> void set(DataKey<T> key, T data);
}
