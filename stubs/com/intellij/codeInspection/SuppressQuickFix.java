// Stand-in for the host platform's SuppressQuickFix: a fix that suppresses an inspection's warning.
package com.intellij.codeInspection;

import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiElement;

public interface SuppressQuickFix {
  boolean isAvailable(Project project, PsiElement context);

  default boolean isSuppressAll() {
    return false;
  }

  /** Suppresses the warning [descriptor] tells of. */
  default void applyFix(Project project, ProblemDescriptor descriptor) {
  }
}
