// Stand-in for the host platform's FoldingDescriptor: a fold region a folding builder proposes for a text range.
package com.intellij.lang.folding;

import com.intellij.openapi.util.TextRange;
import com.intellij.psi.PsiElement;

public class FoldingDescriptor {
  private final PsiElement myElement;
  private final TextRange myRange;
  private final String myPlaceholderText;

  public FoldingDescriptor(PsiElement element, TextRange range, String placeholderText) {
    myElement = element;
    myRange = range;
    myPlaceholderText = placeholderText;
  }

  public PsiElement getElement() {
    return myElement;
  }

  public TextRange getRange() {
    return myRange;
  }

  public String getPlaceholderText() {
    return myPlaceholderText;
  }
}
