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

  override fun dispose() {
    if (CompletionServiceImpl.completionPhase.indicator === this) CompletionServiceImpl.setCompletionPhase(CompletionPhase.NoCompletion)
  }

  companion object {
    /** Ends the running completion, hiding its lookup. */
    @JvmStatic
    fun cleanupForNextTest() {
      val indicator = CompletionServiceImpl.completionPhase.indicator
      CompletionServiceImpl.setCompletionPhase(CompletionPhase.NoCompletion)
      indicator?.lookup?.hideLookup(true)
    }
  }
}
