// Stand-in for the host platform's CompletionContributorListener: told before the contributors of a completion run.
package com.intellij.codeInsight.completion

interface CompletionContributorListener {
  fun beforeCompletionContributorThreadStarted(indicator: CompletionProgressIndicator, initContext: CompletionInitializationContextImpl)
}
