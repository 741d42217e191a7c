// Stand-in for the host platform's CompletionServiceImpl: keeps the application's completion phase; the running
// completion is the phase's indicator.
package com.intellij.codeInsight.completion.impl

import com.intellij.codeInsight.completion.CompletionProgressIndicator

import com.intellij.codeInsight.completion.CompletionPhase
import com.intellij.codeInsight.completion.CompletionProcess
import com.intellij.codeInsight.completion.CompletionService

class CompletionServiceImpl private constructor() : CompletionService() {
  override val currentCompletion: CompletionProcess?
    get() = completionPhase.indicator

  companion object {
    private val instance = CompletionServiceImpl()

    @Volatile
    @JvmStatic
    var completionPhase: CompletionPhase = CompletionPhase.NoCompletion
      private set

    @JvmStatic
    fun getCompletionService(): CompletionServiceImpl = instance

    @get:JvmName("completionServiceOf")
    val completionService: CompletionServiceImpl get() = instance

    /** The running completion, null when none runs. */
    val currentCompletionProgressIndicator: CompletionProgressIndicator? get() = completionPhase.indicator

    @JvmStatic
    fun setCompletionPhase(phase: CompletionPhase) {
      completionPhase = phase
    }

    /** Whether the current phase is of one of [possibilities]. */
    @JvmStatic
    fun isPhase(vararg possibilities: Class<out CompletionPhase>): Boolean = possibilities.any { it.isInstance(completionPhase) }
  }
}
