// Stand-in for the host platform's Producer: hands out a value when asked.
package com.intellij.util;

public interface Producer<T> {
  T produce();
}
