package com.jetbrains.rider.requests

import com.intellij.codeInsight.hint.HintManager
import com.intellij.openapi.actionSystem.ActionManager
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.ui.components.JBLabel
import com.intellij.util.concurrency.ThreadingAssertions
import com.jetbrains.rd.ide.model.RdRetryResponse
import com.jetbrains.rdclient.actions.cwm.FrontendCallActionRequest
import com.jetbrains.rdclient.editorActions.cwm.FrontendCallEditorActionRequest
import com.jetbrains.rdclient.editorActions.cwm.PhantomCallEditorActionRequest
import com.jetbrains.rdclient.editors.toEditorOrNull
import com.jetbrains.rdclient.requests.FrontendAsyncRequest
import com.jetbrains.rdclient.requests.FrontendAsyncRequestExecutor
import com.jetbrains.rider.settings.RdClientDotnetBundle
import org.jetbrains.annotations.Nls

/**
 * Shows an editor hint while the backend reports a required component as not ready, and keeps
 * retrying the same request until the hint is dismissed.
 */
class RiderRetryCustomizer : FrontendAsyncRequestExecutor.RetryCustomizer() {
  companion object {
    private val logger = Logger.getInstance(RiderRetryCustomizer::class.java)
    private fun cancelHint(info: CurrentHintInfo) {
      info.isCancelled = true
    }
  }

  /**
   * Tracks only the most recent request; a new request id replaces it, so an older request's
   * retries fall into the first-time branch again.
   */
  private var currentHint: CurrentHintInfo? = null

  override fun retry(request: FrontendAsyncRequest, response: RdRetryResponse): Boolean {
    // currentHint is unsynchronized state, so every call must arrive on the EDT.
    ThreadingAssertions.assertEventDispatchThread()
    if (response.metadata != "REQUIREMENT_NOT_READY") {
      return super.retry(request, response)
    }

    // Without an editor there is nowhere to show the hint, so the request is not retried at all.
    val hintInfo = getInfo(request) ?: return false

    // A repeat of the same request keeps retrying silently while its hint is up; once the hint is
    // closed it stops.
    if (currentHint?.requestId == response.requestId) {
      if (currentHint?.isCancelled == true) {
        logger.trace("Cancel request ${response.requestId}")
        return false
      }
      logger.trace("Repeat request ${response.requestId} after little delay, tooltip is still visible...")
      return true
    }

    logger.trace("Show tooltip for request ${response.requestId}")
    // The hint closure captures this instance rather than currentHint, so dismissing an old hint
    // never cancels a newer request.
    val hint = CurrentHintInfo(response.requestId)
    currentHint = hint
    HintManager.getInstance().showInformationHint(hintInfo.editor, JBLabel(buildHintText(hintInfo.actionId))) {
      cancelHint(hint)
    }
    return true
  }

  fun getInfo(request: FrontendAsyncRequest): Info? {
    when (request) {
      is FrontendCallActionRequest -> {
        val project = request.project ?: return null
        val editor = FileEditorManager.getInstance(project).selectedTextEditor ?: return null
        return Info(editor, request.frontendActionId)
      }
      is FrontendCallEditorActionRequest -> {
        val editor = request.editorId.toEditorOrNull() ?: return null
        return Info(editor, request.frontendActionId)
      }
      is PhantomCallEditorActionRequest -> {
        val editor = request.editorId.toEditorOrNull() ?: return null
        return Info(editor, request.frontendActionId)
      }
      else -> return null
    }
  }

  data class Info(val editor: Editor, val actionId: String)

  class CurrentHintInfo(val requestId: Long) {
    var isCancelled = false
  }

  /**
   * Uses the action's presentation text when the action exists and has one, otherwise a generic
   * message.
   */
  @Nls
  private fun buildHintText(actionId: String): String = ActionManager.getInstance().getAction(actionId)?.templatePresentation?.text
    ?.let { RdClientDotnetBundle.message("hint.text.getting.action.ready.press.esc.to.cancel", it) }
    ?: RdClientDotnetBundle.message("hint.text.getting.action.ready.press.esc.to.cancel.default")
}
