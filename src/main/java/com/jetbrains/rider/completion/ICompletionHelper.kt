package com.jetbrains.rider.completion

import com.intellij.openapi.editor.Document
import com.intellij.patterns.ElementPattern
import com.intellij.psi.PsiElement

/**
 * A language's idea of what an identifier is (EP com.intellij.frontend.completion.helper): the characters that may
 * start it and the ones that may continue it; null leaves the answer to the next helper.
 */
interface ICompletionHelper {
  fun getIdentifierStart(offset: Int, document: Document, element: PsiElement, completionOffset: Int): ElementPattern<Char>?

  fun getIdentifierPart(offset: Int, document: Document, element: PsiElement, completionOffset: Int): ElementPattern<Char>?
}
