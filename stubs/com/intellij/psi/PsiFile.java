// Stand-in for the host platform's PsiFile.
package com.intellij.psi;

public interface PsiFile extends PsiFileSystemItem {
}
