// Stand-in for the host platform's PsiFileSystemItem.
package com.intellij.psi;

import com.intellij.openapi.vfs.VirtualFile;

public interface PsiFileSystemItem extends PsiElement {
  VirtualFile getVirtualFile();

  String getName();

  boolean isDirectory();
}
