// Stand-in for the host platform's ProblemDescriptorBase: a problem at an element, over a range of its file.
package com.intellij.codeInspection;

import com.intellij.openapi.util.TextRange;
import com.intellij.psi.PsiElement;

public class ProblemDescriptorBase implements ProblemDescriptor {
  private final PsiElement myElement;
  private final TextRange myRange;

  public ProblemDescriptorBase(PsiElement element, TextRange range) {
    myElement = element;
    myRange = range;
  }

  @Override
  public PsiElement getPsiElement() {
    return myElement;
  }

  @Override
  public TextRange getTextRange() {
    return myElement.isValid() ? myRange : null;
  }
}
