// Stand-in for the host platform's PsiElement.
package com.intellij.psi;

import com.intellij.openapi.project.Project;

public interface PsiElement {
  Project getProject();

  default PsiElement getParent() {
    return null;
  }

  default void accept(PsiElementVisitor visitor) {
    visitor.visitElement(this);
  }

  default boolean isValid() {
    return true;
  }
}
