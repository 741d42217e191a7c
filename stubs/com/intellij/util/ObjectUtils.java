// Stand-in for the host platform's ObjectUtils: a unique object named for debugging.
package com.intellij.util;

public final class ObjectUtils {
  private ObjectUtils() {
  }

  public static Object sentinel(String name) {
    return new Object() {
      @Override
      public String toString() {
        return name;
      }
    };
  }
}
