/*
 * Sends basic, class-name and smart completion at every position to one provider, unless
 * isAvailable rejects the file and offset. Providers are registered from init, so an override of
 * createCompletionProvider runs during base construction, before any subclass property
 * initializers.
 */
package com.jetbrains.rider.completion.patchEngine

import com.intellij.codeInsight.completion.CompletionContributor
import com.intellij.codeInsight.completion.CompletionParameters
import com.intellij.codeInsight.completion.CompletionProvider
import com.intellij.codeInsight.completion.CompletionResultSet
import com.intellij.codeInsight.completion.CompletionType
import com.intellij.openapi.project.DumbAware
import com.intellij.psi.PsiFile

open class RiderPatchEngineCompletionContributor : CompletionContributor(), DumbAware {
  init {
    registerCompletionProviders()
  }

  private fun registerCompletionProviders() {
    val provider = createCompletionProvider()
    val pattern = AcceptAllElementPattern()
    extend(CompletionType.BASIC, pattern, provider)
    extend(CompletionType.CLASS_NAME, pattern, provider)
    extend(CompletionType.SMART, pattern, provider)
  }

  override fun fillCompletionVariants(parameters: CompletionParameters, result: CompletionResultSet) {
    // Returning before super skips the registered providers entirely, so no variants are added.
    if (!isAvailable(parameters.originalFile, parameters.offset)) return
    super.fillCompletionVariants(parameters, result)
  }

  /**
   * Subclasses narrow this, and the base accepts every file and offset.
   */
  open fun isAvailable(file: PsiFile, offset: Int): Boolean = true

  @Suppress("UNCHECKED_CAST")
  protected open fun createCompletionProvider(): CompletionProvider<CompletionParameters> {
    return RiderPatchEngineProtocolProvider.getInstance() as CompletionProvider<CompletionParameters>
  }
}
