/*
 * Extends the local clipboard manager so that string content placed on the clipboard is also sent
 * to the clipboard model of every frontend session over the protocol. setContents stores the
 * content locally first and then forwards its string form. The nested listener runs before
 * frontend actions execute on the backend, and resends the current clipboard string when any of
 * those actions is a paste. A failure for one session is logged and does not stop delivery to the
 * others.
 */
package com.jetbrains.rider.editors

import com.intellij.ide.ClientCopyPasteManager
import com.intellij.ide.LocalCopyPasteManager
import com.intellij.openapi.client.ClientSessionsManager
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.diagnostic.getOrLogException
import com.intellij.util.application
import com.jetbrains.rd.ide.model.ClipboardContent
import com.jetbrains.rd.ide.model.clipboardModel
import com.jetbrains.rdclient.actions.base.FrontendActionExecutionListener
import com.jetbrains.rdclient.client.getFrontendSessions
import com.jetbrains.rdclient.client.protocol
import com.jetbrains.rdclient.copyPaste.isClipboardPasteAction
import org.jetbrains.annotations.ApiStatus
import java.awt.datatransfer.Transferable

@ApiStatus.Internal
class RiderCopyPasteManager : LocalCopyPasteManager() {
  /**
   * Does nothing when the current client's copy-paste manager is not a RiderCopyPasteManager.
   */
  class RiderBeforeActionExecutionClipboardSynchronizer : FrontendActionExecutionListener {
    override fun beforeActionExecutedOnBackend(frontendActionIds: List<String>) {
      (ClientCopyPasteManager.getCurrentInstance() as? RiderCopyPasteManager)?.syncClipboardBeforeAction(frontendActionIds)
    }
  }

  override fun setContents(content: Transferable) {
    super.setContents(content)
    // Content with no string form is kept locally but is not forwarded to frontends.
    val stringContent = getStringContent(content) ?: return
    pushClipboardToFrontends(ClipboardContent(stringContent, listOf(), true))
  }

  private fun pushClipboardToFrontends(content: ClipboardContent) {
    application.getFrontendSessions().forEach { frontendSession ->
      runCatching {
        frontendSession.protocol.clipboardModel.content.set(content)
      }.getOrLogException(Logger.getInstance(ClientSessionsManager::class.java))
    }
  }

  private fun syncClipboardBeforeAction(frontendActionIds: List<String>) {
    if (frontendActionIds.any { it.isClipboardPasteAction() }) {
      // With no string on the clipboard, an empty string is sent, so the frontend's earlier
      // clipboard value is overwritten rather than kept.
      val stringContent = getStringContent(contents) ?: ""
      pushClipboardToFrontends(ClipboardContent(stringContent, listOf(), true))
    }
  }
}
