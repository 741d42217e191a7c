// Stand-in for the host platform's PsiElement: a node of a parsed file.
package com.intellij.psi;

import com.intellij.lang.Language;
import com.intellij.openapi.project.Project;

public interface PsiElement {
  Language getLanguage();

  Project getProject();

  PsiFile getContainingFile();
}
