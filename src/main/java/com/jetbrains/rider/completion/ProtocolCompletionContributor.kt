package com.jetbrains.rider.completion

import com.intellij.codeInsight.completion.CompletionContributor
import com.intellij.codeInsight.completion.CompletionInitializationContext
import com.intellij.codeInsight.completion.PrefixMatcher
import com.intellij.codeInsight.lookup.LookupElement
import com.jetbrains.rd.ide.model.CompletionItem
import com.jetbrains.rd.ide.model.CompletionItemType
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.project.DumbAware
import com.intellij.openapi.util.Key
import com.intellij.psi.PsiFile
import com.jetbrains.rdclient.completion.ProtocolLookupItemBase
import java.util.Locale
import java.util.concurrent.atomic.AtomicInteger
import kotlin.math.max

/**
 * Returns the negated best score, so a better match sorts lower. With no lookup strings, the
 * result is -Int.MIN_VALUE, which overflows back to Int.MIN_VALUE.
 */
fun getBestMatchingDegree(element: LookupElement, matcher: PrefixMatcher, completionItem: CompletionItem): Int {
  val isPostfixTemplate = completionItem.itemType == CompletionItemType.PostfixTemplate
  var elementScore = Int.MIN_VALUE
  for (string in element.allLookupStrings) {
    // Postfix templates are matched in lower case, so their case does not affect the score.
    elementScore = max(elementScore, if (isPostfixTemplate) matcher.matchingDegree(string.lowercase(Locale.getDefault())) else matcher.matchingDegree(string))
  }
  return -elementScore
}

/**
 * The base of a language's backend completion: a contributor that is told whether the backend serves a place
 * ([isAvailable]), whether it completes preemptively ([isPreemptive]), and which prefixes end a session.
 * The provider it feeds (ProtocolCompletionProvider) reads [logger], [completionId] and [shouldStopOnPrefix].
 */
abstract class ProtocolCompletionContributor : CompletionContributor(), DumbAware {
  companion object {
    /** A filter an editor may carry for its protocol lookup items; items it rejects are not shown. */
    val passesCustomFilter: Key<(ProtocolLookupItemBase) -> Boolean> = Key.create("ProtocolCompletionContributor.passesCustomFilter")
  }

  open val logger: Logger = Logger.getInstance(ProtocolCompletionContributor::class.java)

  /** Counts the provider's runs, for the trace. */
  val completionId: AtomicInteger = AtomicInteger()

  /** Whether the backend completes preemptively for this language. */
  open val isPreemptive: Boolean get() = false

  abstract fun isAvailable(file: PsiFile, offset: Int): Boolean

  /** A completion asked for where the backend serves makes sure the editor's backend session runs for its kind and count. */
  override fun beforeCompletion(context: CompletionInitializationContext) {
    if (!isAvailable(context.file, context.caret.offset)) return
    FrontendCompletionHost.tryGetInstance(context.project)?.ensureCompletionIsRunning(context.editor, context.completionType, context.invocationCount)
  }

  /** Whether completion stops for [prefix]; by default nothing stops it. */
  open fun shouldStopOnPrefix(prefix: String, isAutoPopup: Boolean): Boolean = false
}
