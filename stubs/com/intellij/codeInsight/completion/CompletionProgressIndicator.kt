// Stand-in for the host platform's CompletionProgressIndicator: a running completion with its lookup; children
// registered with it are disposed when it ends.
package com.intellij.codeInsight.completion

import com.intellij.codeInsight.completion.impl.CompletionServiceImpl
import com.intellij.codeInsight.lookup.impl.LookupImpl
import com.intellij.openapi.Disposable
import com.intellij.openapi.editor.Caret
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Disposer

class CompletionProgressIndicator(
  override val editor: Editor,
  override val caret: Caret,
  val invocationCount: Int,
  val lookup: LookupImpl,
  val completionType: CompletionType
) : CompletionProcessEx, Disposable {
  override val project: Project get() = lookup.project!!

  override val isAutopopupCompletion: Boolean get() = invocationCount == 0

  init {
    Disposer.register(lookup, this)
  }

  override fun registerChildDisposable(child: () -> Disposable) {
    Disposer.register(this, child())
  }

  /** Set when the contributors are to be asked again for the same lookup; taken by whoever runs them. */
  @Volatile
  var isRestartScheduled: Boolean = false
    private set

  fun scheduleRestart() {
    isRestartScheduled = true
  }

  fun takeRestart(): Boolean = isRestartScheduled.also { isRestartScheduled = false }

  override fun dispose() {
    if (CompletionServiceImpl.completionPhase.indicator === this) CompletionServiceImpl.setCompletionPhase(CompletionPhase.NoCompletion)
  }

  companion object {
    /** How long (ms) typing waits before the auto-popup completion starts. */
    @Volatile
    @JvmStatic
    var autopopupTriggerTime: Long = 100
      private set

    @JvmStatic
    fun setAutopopupTriggerTime(millis: Long) {
      autopopupTriggerTime = millis
    }

    /** Ends the running completion, hiding its lookup. */
    @JvmStatic
    fun cleanupForNextTest() {
      val indicator = CompletionServiceImpl.completionPhase.indicator
      CompletionServiceImpl.setCompletionPhase(CompletionPhase.NoCompletion)
      indicator?.lookup?.hideLookup(true)
    }
  }
}
