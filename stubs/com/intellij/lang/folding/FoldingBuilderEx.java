// Stand-in for the host platform's FoldingBuilderEx: proposes the fold regions of a file (registered per language as lang.foldingBuilder).
package com.intellij.lang.folding;

import com.intellij.openapi.editor.Document;
import com.intellij.psi.PsiElement;

public abstract class FoldingBuilderEx {
  /** The regions of [root]'s file in [document]; [quick] asks for the cheap ones only. */
  public abstract FoldingDescriptor[] buildFoldRegions(PsiElement root, Document document, boolean quick);
}
