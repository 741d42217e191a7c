// Stand-in for the host platform's ProblemDescriptor: a problem an inspection found at an element.
package com.intellij.codeInspection;

import com.intellij.openapi.util.TextRange;
import com.intellij.psi.PsiElement;

public interface ProblemDescriptor {
  PsiElement getPsiElement();

  /** The problem's range in the file, null when the element is gone. */
  TextRange getTextRange();
}
