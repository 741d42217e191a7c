// Stand-in for the host platform's VfsRootAccess: the roots tests may reach through the VFS, allowed until a disposable ends.
package com.intellij.openapi.vfs.newvfs.impl;

import com.intellij.openapi.Disposable;
import com.intellij.openapi.util.Disposer;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public final class VfsRootAccess {
  private static final Set<String> ourAllowedRoots = ConcurrentHashMap.newKeySet();

  private VfsRootAccess() {
  }

  public static void allowRootAccess(Disposable disposable, String... roots) {
    for (String root : roots) ourAllowedRoots.add(root);
    Disposer.register(disposable, () -> {
      for (String root : roots) ourAllowedRoots.remove(root);
    });
  }

  public static boolean isAllowed(String root) {
    return ourAllowedRoots.contains(root);
  }
}
