/*
 * Records the text control, editor version and time of the user's last keystroke, so later code
 * can tell whether it still belongs to that typing moment. The nested listener sets a running flag
 * on the app-wide instance. While that flag is set, updateEditorScope ignores calls, which freezes
 * the recorded scope and time. isInCurrentEditorScope compares a given control and version against
 * the recorded pair.
 */
package com.jetbrains.rider.completion.patchEngine

import com.intellij.codeInsight.completion.CompletionPhaseListener
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.diagnostic.trace
import com.intellij.util.concurrency.annotations.RequiresEdt
import com.jetbrains.rd.ide.model.RdAbstractEditorVersion
import com.jetbrains.rd.ide.model.RdEditorVersion
import com.jetbrains.rd.ide.model.TextControlId

@Service(Service.Level.APP)
class RiderPatchEngineAutoPopupStatisticsHolder {
  companion object {
    fun getInstance() = service<RiderPatchEngineAutoPopupStatisticsHolder>()
  }

  private var myIsCompletionRunning = false
  private var myTextControlId: TextControlId? = null
  private var myEditorVersion: RdAbstractEditorVersion? = null
  private var myTypeTime = 0L

  @RequiresEdt
  fun updateEditorScope(textControlId: TextControlId?, editorVersion: RdAbstractEditorVersion?) {
    // Skipping updates while completion runs keeps the scope of the keystroke that started it, so
    // characters typed meanwhile don't move the comparison target.
    if (myIsCompletionRunning) {
      logger.trace { "Editor scope should not be updated" }
      return
    }

    myTextControlId = textControlId
    myEditorVersion = editorVersion
    // nanoTime only has meaning as a difference from another nanoTime reading in this JVM, not as
    // wall-clock time.
    myTypeTime = System.nanoTime()

    logger.trace { "Editor scope updated :: editorVersion=$myEditorVersion, typeTime=$myTypeTime" }
  }

  @RequiresEdt
  fun isInCurrentEditorScope(textControlId: TextControlId?, editorVersion: RdAbstractEditorVersion?): Boolean {
    // Both arguments must be non-null and the control must match, and then only caret model
    // versions are compared: stored caret version 5 against given 5 gives true even if other
    // version parts differ.
    val condition = textControlId != null && editorVersion != null && myTextControlId == textControlId &&
      (myEditorVersion as? RdEditorVersion)?.caretModelVersion == (editorVersion as RdEditorVersion).caretModelVersion

    logger.trace { "Is in current editor scope :: condition=$condition, editorVersion=$editorVersion" }
    return condition
  }

  @RequiresEdt
  fun getTypeTime() = myTypeTime

  class MyCompletionPhaseListener : CompletionPhaseListener {
    override fun completionPhaseChanged(isCompletionRunning: Boolean) {
      logger.trace { "Completion phase changed :: phase=$isCompletionRunning" }

      // The nested class can set the private field of the shared service instance directly.
      getInstance().myIsCompletionRunning = isCompletionRunning
    }
  }
}
