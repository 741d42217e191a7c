// Stand-in for the host platform's PsiElementBase: a PSI element made by hand, saying what it is through the
// members below; it has no presentation and goes nowhere of its own.
package com.intellij.psi.impl;

import com.intellij.lang.ASTNode;
import com.intellij.navigation.ItemPresentation;
import com.intellij.openapi.util.TextRange;
import com.intellij.psi.NavigatablePsiElement;
import com.intellij.psi.PsiElement;

public abstract class PsiElementBase implements NavigatablePsiElement {
  public abstract PsiElement[] getChildren();

  public abstract TextRange getTextRange();

  public abstract int getStartOffsetInParent();

  public abstract int getTextLength();

  public abstract PsiElement findElementAt(int offset);

  public abstract int getTextOffset();

  public abstract String getText();

  public abstract char[] textToCharArray();

  public abstract ASTNode getNode();

  public abstract boolean isPhysical();

  @Override
  public String getName() {
    return null;
  }

  @Override
  public ItemPresentation getPresentation() {
    return null;
  }

  @Override
  public void navigate(boolean requestFocus) {
  }

  @Override
  public boolean canNavigate() {
    return false;
  }

  @Override
  public boolean canNavigateToSource() {
    return false;
  }
}
