// Stand-in for the host platform's FileCollectionFactory.
package com.intellij.util.containers;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public final class FileCollectionFactory {
  private FileCollectionFactory() {
  }

  /**
   * A map whose keys are compared as canonical files, so one file reached through a symlink or a
   * differently spelled path is one key.
   */
  public static <V> Map<File, V> createCanonicalFileMap() {
    return new HashMap<>() {
      @Override
      public V get(Object key) {
        return super.get(canonical(key));
      }

      @Override
      public boolean containsKey(Object key) {
        return super.containsKey(canonical(key));
      }

      @Override
      public V put(File key, V value) {
        return super.put((File)canonical(key), value);
      }

      @Override
      public V remove(Object key) {
        return super.remove(canonical(key));
      }
    };
  }

  private static Object canonical(Object key) {
    if (!(key instanceof File)) return key;
    try {
      return ((File)key).getCanonicalFile();
    }
    catch (IOException e) {
      return ((File)key).getAbsoluteFile();
    }
  }
}
