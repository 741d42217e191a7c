// Stand-in for the host platform's Producer: makes a value on request.
package com.intellij.util;

public interface Producer<T> {
  T produce();
}
