// Stand-in for the host platform's ArrayUtil.
package com.intellij.util;

public final class ArrayUtil {
  public static final Object[] EMPTY_OBJECT_ARRAY = new Object[0];
  public static final String[] EMPTY_STRING_ARRAY = new String[0];

  private ArrayUtil() {
  }

  public static String[] toStringArray(java.util.Collection<String> collection) {
    // A null collection gives a new empty array here, while the platform returns the shared
    // EMPTY_STRING_ARRAY.
    return collection == null ? new String[0] : collection.toArray(new String[0]);
  }
}
