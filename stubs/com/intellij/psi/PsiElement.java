// Stand-in for the host platform's PsiElement: a node of a parsed file.
package com.intellij.psi;

import com.intellij.lang.Language;
import com.intellij.openapi.project.Project;

public interface PsiElement {
  /** The element's language; null where it has none (a file-system item). */
  default Language getLanguage() {
    return null;
  }

  Project getProject();

  default PsiFile getContainingFile() {
    return null;
  }


  default PsiElement getParent() {
    return null;
  }

  default void accept(PsiElementVisitor visitor) {
    visitor.visitElement(this);
  }

  default boolean isValid() {
    return true;
  }

  /** The element's icon; null where it has none of its own. */
  default javax.swing.Icon getIcon(int flags) {
    return null;
  }
}
