// Stand-in for the host platform's PsiAwareObject.
package com.intellij.psi.util;

import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiElement;

public interface PsiAwareObject {
  PsiElement findElement(Project project);
}
