// Stand-in for the host platform's Usage: a place a search found.
package com.intellij.usages;

public interface Usage {
  default boolean isValid() {
    return true;
  }
}
