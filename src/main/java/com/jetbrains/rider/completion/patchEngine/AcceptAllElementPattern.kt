package com.jetbrains.rider.completion.patchEngine

import com.intellij.patterns.ElementPattern
import com.intellij.psi.PsiElement
import com.intellij.util.ProcessingContext

/** A pattern every element matches: the patch-engine contributor serves every place of a file. */
class AcceptAllElementPattern : ElementPattern<PsiElement> {
  override fun accepts(o: Any?): Boolean = true

  override fun accepts(o: Any?, context: ProcessingContext?): Boolean = true
}
