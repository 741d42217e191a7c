// Stand-in for the host platform's GlobalSearchScope.
package com.intellij.psi.search;

import com.intellij.openapi.vfs.VirtualFile;

public abstract class GlobalSearchScope {
  public abstract boolean contains(VirtualFile file);
}
