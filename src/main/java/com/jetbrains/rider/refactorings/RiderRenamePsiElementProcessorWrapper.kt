package com.jetbrains.rider.refactorings

import com.intellij.openapi.editor.Editor
import com.intellij.psi.PsiElement
import com.intellij.refactoring.rename.RenamePsiElementProcessorBase

/** The host's rename processor of an element, as the front end runs it for the backend: each step goes to [delegate]. */
class RiderRenamePsiElementProcessorWrapper(private val delegate: RenamePsiElementProcessorBase) : RenamePsiElementProcessorBase() {
  override fun canProcessElement(element: PsiElement): Boolean = delegate.canProcessElement(element)

  override fun substituteElementToRename(element: PsiElement, editor: Editor?): PsiElement? = delegate.substituteElementToRename(element, editor)

  override fun renameElement(element: PsiElement, newName: String) = delegate.renameElement(element, newName)
}
