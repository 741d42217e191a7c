// Stand-in for the host platform's CachedValuesManager.
package com.intellij.psi.util;

import com.intellij.openapi.project.Project;
import com.intellij.util.CachedValueImpl;

public class CachedValuesManager {
  private static final CachedValuesManager INSTANCE = new CachedValuesManager();

  /**
   * Ignores the project: the platform gives each project its own manager.
   */
  public static CachedValuesManager getManager(Project project) {
    return INSTANCE;
  }

  public <T> CachedValue<T> createCachedValue(CachedValueProvider<T> provider) {
    return new CachedValueImpl<>(provider);
  }

  public <T> CachedValue<T> createCachedValue(CachedValueProvider<T> provider, boolean trackValue) {
    return new CachedValueImpl<>(provider);
  }
}
