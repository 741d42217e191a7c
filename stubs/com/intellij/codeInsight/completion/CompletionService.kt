// Stand-in for the host platform's CompletionService: the application's completion, running or not.
package com.intellij.codeInsight.completion

import com.intellij.codeInsight.completion.impl.CompletionServiceImpl

abstract class CompletionService {
  /** The completion running now, null when none is. */
  abstract val currentCompletion: CompletionProcess?

  companion object {
    @JvmStatic
    fun getCompletionService(): CompletionService = CompletionServiceImpl.getCompletionService()
  }
}
