// Stand-in for the host platform's CompletionContributorListener: told before the contributors of a completion run.
package com.intellij.codeInsight.completion

import com.intellij.util.messages.Topic

interface CompletionContributorListener {
  fun beforeCompletionContributorThreadStarted(indicator: CompletionProgressIndicator, initContext: CompletionInitializationContextImpl)

  companion object {
    @JvmField val TOPIC: Topic<CompletionContributorListener> = Topic(CompletionContributorListener::class.java)
  }
}
