/*
 * Decides on the EDT whether the IDE may save documents or reload them from disk. Non-explicit
 * saves are refused while any initialized open project has a gateway syncing. Reloads are also
 * refused during a sync, when the file carries FORCE_RECORD_UNDO, or while a frontend or backend
 * command is running. Inside runWithReloadSuppress, refused reloads are queued in companion state
 * instead. The queued documents are reloaded once the action ends.
 */
package com.jetbrains.rider.document

import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.client.ClientKind
import com.intellij.openapi.client.ClientSessionsManager
import com.intellij.openapi.command.undo.UndoConstants
import com.intellij.openapi.diagnostic.logger
import com.intellij.openapi.editor.Document
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.fileEditor.FileDocumentSynchronizationVetoer
import com.intellij.openapi.project.ProjectManager
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.util.concurrency.annotations.RequiresEdt
import com.jetbrains.rd.ide.model.documentsOperationModel
import com.jetbrains.rd.ide.model.rdCommandProcessor
import com.jetbrains.rdclient.client.protocol
import com.jetbrains.rider.editors.RiderBackendInteractionHelper

class RiderReloadVetoer : FileDocumentSynchronizationVetoer() {
  @RequiresEdt
  override fun maySaveDocument(document: Document, isSaveExplicit: Boolean): Boolean {
    val text = document.text
    // Only the first 15 characters of the text are logged.
    logger.debug("maySaveDocument for ${text.take(15)}")
    // An explicit save skips the sync check, as does a disposed application.
    if (ApplicationManager.getApplication().isDisposed || isSaveExplicit) return true

    if (hasSyncingProject()) return false

    return true
  }

  /**
   * Returns true if any frontend session's command processor has a current command, or if that
   * session's RdCommandService reports a backend command.
   */
  private fun hasRunningCommand(): Boolean =
    ClientSessionsManager.getAppSessions(ClientKind.FRONTEND)
      .any {
        val currentCommand = it.protocol.documentsOperationModel.rdCommandProcessor.currentCommand.value
        currentCommand != null || RdCommandService.getInstance(it).hasBackendCommand
      }

  @RequiresEdt
  override fun mayReloadFileContent(file: VirtualFile, document: Document): Boolean {
    logger.debug("mayReloadFileContent for $file")

    if (ApplicationManager.getApplication().isDisposed) return true
    if (hasSyncingProject()) return false
    // Any non-null value of this key on the file blocks the reload.
    if (file.getUserData(UndoConstants.FORCE_RECORD_UNDO) != null) return false

    // no reload while a frontend or backend command is running
    val isUnderBackendCommand = hasRunningCommand()
    logger.debug("isUnderBackendCommand = $isUnderBackendCommand")
    if (isUnderBackendCommand) return false

    logger.debug("isDocumentLoading = $isDocumentLoading")
    // The request is remembered rather than dropped, so the document is reloaded when
    // runWithReloadSuppress finishes.
    if (isDocumentLoading) {
      rememberReloadRequest(document)
      return false
    }

    return true
  }

  private fun hasSyncingProject(): Boolean {
    val openProjects = ProjectManager.getInstance().openProjects
    for (project in openProjects) {
      // Projects that are not yet initialized or are already disposed are skipped before the
      // helper is queried.
      if (project.isInitialized && !project.isDisposed && RiderBackendInteractionHelper.getInstance(project).isAnyGatewaySyncing())
        return true
    }

    return false
  }

  companion object {
    private val logger = logger<RiderReloadVetoer>()
    /**
     * This flag is set only by runWithReloadSuppress and read by mayReloadFileContent to decide
     * whether a refused reload is queued.
     */
    private var isDocumentLoading =
      false

    @RequiresEdt
    fun runWithReloadSuppress(createdFilePath: String, action: () -> Unit) {
      // The finally block clears the flag and flushes the queue even if the action throws.
      try {
        logger.debug("runWithReloadSuppress: Add suppression for: $createdFilePath")
        RiderReloadVetoer.isDocumentLoading = true
        action()
        logger.debug("runWithReloadSuppress: Remove suppression for: $createdFilePath")
      }
      finally {
        RiderReloadVetoer.isDocumentLoading = false
        // Pending reloads run only after the flag is cleared, so they no longer fall under the
        // suppression.
        reloadPendingDocuments()
      }
    }

    /**
     * Because this is a set, repeated refusals for the same document cause one reload, not
     * several.
     */
    private val documentsToReload =
      mutableSetOf<Document>()

    fun rememberReloadRequest(document: Document) {
      documentsToReload.add(document)
    }

    private fun reloadPendingDocuments() {
      try {
        for (document in documentsToReload) {
          FileDocumentManager.getInstance().reloadFromDisk(document)
        }
      }
      finally {
        // The queue is cleared even if a reload throws, so the remaining queued documents are
        // dropped rather than retried later.
        documentsToReload.clear()
      }
    }
  }
}
