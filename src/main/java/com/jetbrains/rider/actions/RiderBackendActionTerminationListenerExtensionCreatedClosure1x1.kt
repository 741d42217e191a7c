/*
 * Shows an information hint in the selected text editor for a pending backend action, and lets a
 * link click in that hint cancel the action. Null tooltips are skipped. Nothing is shown unless
 * the session has exactly one project session, with a project whose selected editor is a text
 * editor.
 */
package com.jetbrains.rider.actions

import com.intellij.codeInsight.hint.HintManager
import com.intellij.openapi.client.ClientAppSession
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.fileEditor.TextEditor
import com.jetbrains.rd.ide.model.ActionWaitingTooltip
import com.jetbrains.rd.util.reactive.fire
import com.jetbrains.rider.settings.RdClientDotnetBundle
import javax.swing.event.HyperlinkEvent

internal class RiderBackendActionTerminationListenerExtensionCreatedClosure1x1(val session: ClientAppSession)
  : suspend (ActionWaitingTooltip?) -> Unit {
  override suspend fun invoke(tooltip: ActionWaitingTooltip?) {
    tooltip ?: return
    session.projectSessions.singleOrNull()?.let {
      val project = it.project ?: return
      val editor = FileEditorManager.getInstance(project)
                     .selectedEditor as? TextEditor ?: return
      val textEditor = editor.editor
      HintManager.getInstance().showInformationHint(
        textEditor,
        RdClientDotnetBundle.message("hint.text.getting.action.ready.press.esc.to.cancel.default")
      ) {
        fireTerminatedOnHintLink(tooltip, it)
      }
    }
  }

  private fun fireTerminatedOnHintLink(tooltip: ActionWaitingTooltip, it: HyperlinkEvent) {
    // Only link activation fires isTerminated, and hover enter and exit events are ignored.
    if (it.eventType == HyperlinkEvent.EventType.ACTIVATED) tooltip.isTerminated.fire()
  }
}
