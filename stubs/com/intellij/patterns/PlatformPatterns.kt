// Stand-in for the host platform's PlatformPatterns: patterns of PSI elements.
package com.intellij.patterns

import com.intellij.psi.PsiElement
import com.intellij.util.ProcessingContext

object PlatformPatterns {
  /** Accepts any PSI element. */
  @JvmStatic
  fun psiElement(): ElementPattern<PsiElement> = object : ElementPattern<PsiElement> {
    override fun accepts(o: Any?): Boolean = o is PsiElement
    override fun accepts(o: Any?, context: ProcessingContext?): Boolean = accepts(o)
  }
}
