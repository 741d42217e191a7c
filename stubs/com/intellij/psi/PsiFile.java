// Stand-in for the host platform's PsiFile: the parsed form of a file.
package com.intellij.psi;

public interface PsiFile extends PsiFileSystemItem {
  String getName();

  default FileViewProvider getViewProvider() {
    return new FileViewProvider(this);
  }
}
