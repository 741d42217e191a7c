// Stand-in for the host platform's CollectionFactory.
package com.intellij.util.containers;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public final class CollectionFactory {
  private CollectionFactory() {
  }

  /**
   * Paths are compared as written (case-sensitive file systems).
   */
  public static <V> Map<String, V> createFilePathMap() {
    return new HashMap<>();
  }

  public static <V> Map<String, V> createFilePathMap(int expectedSize) {
    return new HashMap<>(Math.max(expectedSize, 1));
  }

  public static Set<String> createFilePathSet() {
    return new HashSet<>();
  }

  public static Set<String> createFilePathSet(java.util.Collection<String> paths) {
    return new HashSet<>(paths);
  }
}
