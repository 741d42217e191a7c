// Stand-in for the host platform's CompletionContributor: the providers a language registers for kinds of
// completion and places (EP com.intellij.completion.contributor, by language).
package com.intellij.codeInsight.completion

import com.intellij.lang.Language
import com.intellij.lang.LanguageExtension
import com.intellij.patterns.ElementPattern
import com.intellij.psi.PsiElement
import com.intellij.util.ProcessingContext

abstract class CompletionContributor {
  private class Registration(val type: CompletionType?, val place: ElementPattern<out PsiElement>, val provider: CompletionProvider<CompletionParameters>)

  private val registrations = mutableListOf<Registration>()

  /** Runs [provider] for completions of [type] (any type when null) at places [place] accepts. */
  fun extend(type: CompletionType?, place: ElementPattern<out PsiElement>, provider: CompletionProvider<CompletionParameters>) {
    registrations.add(Registration(type, place, provider))
  }

  /** Called on the UI thread as a completion starts, before any variants are asked for. */
  open fun beforeCompletion(context: CompletionInitializationContext) {}

  open fun fillCompletionVariants(parameters: CompletionParameters, result: CompletionResultSet) {
    for (r in registrations) {
      if (result.isStopped) return
      if (r.type != null && r.type != parameters.completionType) continue
      val context = ProcessingContext()
      if (r.place.accepts(parameters.position, context)) r.provider.addCompletionVariants(parameters, context, result)
    }
  }

  companion object {
    private val EP = LanguageExtension<CompletionContributor>("com.intellij.completion.contributor")

    /** The contributors registered for [language] and for any language. */
    @JvmStatic
    fun forLanguage(language: Language): List<CompletionContributor> = EP.allForLanguageOrAny(language)
  }
}
