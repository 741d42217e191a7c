// Stand-in for the host platform's CompletionPhase: where the current completion of the application stands.
package com.intellij.codeInsight.completion

abstract class CompletionPhase(val indicator: CompletionProgressIndicator?) {
  object NoCompletion : CompletionPhase(null)

  class CommittingDocuments(indicator: CompletionProgressIndicator?) : CompletionPhase(indicator) {
    /** Set once the documents are committed and the phase waits for nothing more. */
    @Volatile var isExpired: Boolean = false
  }

  class BgCalculation(indicator: CompletionProgressIndicator) : CompletionPhase(indicator)

  class ItemsCalculated(indicator: CompletionProgressIndicator) : CompletionPhase(indicator)

  override fun toString(): String = javaClass.simpleName
}
