// Stand-in for the host platform's PsiDirectoryContainer.
package com.intellij.psi;

public interface PsiDirectoryContainer extends PsiElement {
  PsiDirectory[] getDirectories();
}
