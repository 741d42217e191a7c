package com.jetbrains.rider.completion

import com.intellij.openapi.editor.Document
import com.intellij.patterns.ElementPattern
import com.intellij.patterns.StandardPatterns
import com.intellij.psi.PsiElement

/** The identifiers of any language whose own helper says nothing: a letter or `_` starts one, letters, digits and `_` go on. */
class IdentifierCompletionHelper : ICompletionHelper {
  override fun getIdentifierStart(offset: Int, document: Document, element: PsiElement, completionOffset: Int): ElementPattern<Char> =
    StandardPatterns.character().javaIdentifierStart()

  override fun getIdentifierPart(offset: Int, document: Document, element: PsiElement, completionOffset: Int): ElementPattern<Char> =
    StandardPatterns.character().javaIdentifierPart()
}
