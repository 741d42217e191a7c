// Stand-in for the host platform's Computable: a computation that returns a value.
package com.intellij.openapi.util;

@FunctionalInterface
public interface Computable<T> {
  T compute();
}
