/*
 * Detects and repairs drift between the frontend's editor and document versions and the backend's
 * copy. On project start, execute reads a registry key and switches to the EDT dispatcher with
 * AutoRecoveringActivityExecuteClosure2, built from that key, this activity, the executor and the
 * session. recoverIfNeeded drains the request queue, takes a snapshot of the versions of open
 * documents and editors, and asks the backend which of them differ. It repairs only when the
 * backend reports differences, no requests are queued, and a second snapshot after another drain
 * matches the first. The repair is one recorded patch that resends the initial text and caret
 * state.
 */
package com.jetbrains.rider.requests

import com.intellij.openapi.application.EDT
import com.intellij.openapi.client.ClientAppSession
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.project.Project
import com.intellij.openapi.startup.ProjectActivity
import com.intellij.openapi.util.registry.Registry
import com.jetbrains.rd.ide.document.PatchEngineDocumentSynchronizer
import com.jetbrains.rd.ide.editor.PatchEngineEditorSynchronizer
import com.jetbrains.rd.ide.model.RdPatchDocumentVersion
import com.jetbrains.rd.ide.model.RdPatchEditorVersion
import com.jetbrains.rd.ide.model.RdPatchItemVersion
import com.jetbrains.rd.ide.model.documentsOperationModel
import com.jetbrains.rd.ide.model.requestResponseModel
import com.jetbrains.rdclient.client.frontendProjectSession
import com.jetbrains.rdclient.client.protocol
import com.jetbrains.rdclient.document.FrontendDocumentHost
import com.jetbrains.rdclient.document.getEditorSynchronizer
import com.jetbrains.rdclient.editors.FrontendTextControlHost
import com.jetbrains.rdclient.editors.toEditor
import com.jetbrains.rdclient.patches.FrontendPatchEngineHost
import com.jetbrains.rdclient.requests.FrontendAsyncRequestExecutor
import com.jetbrains.rider.model.FrontendState
import com.jetbrains.rider.model.riderRequestResponseModelModel
import com.jetbrains.rider.util.idea.RiderFlushQueueRequest
import java.lang.invoke.MethodHandles
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class AutoRecoveringActivity : ProjectActivity {
  override suspend fun execute(project: Project) {
    val appSession = project.frontendProjectSession.appSession
    val executor = FrontendAsyncRequestExecutor.getInstance(appSession)
    val registryKey = Registry.get("rdclient.patch.engine.auto.recover.enabled")

    // The closure receives the registry key, this activity, the executor and the session, and runs
    // on the EDT dispatcher.
    withContext(Dispatchers.EDT, AutoRecoveringActivityExecuteClosure2(registryKey, this, executor, appSession))
  }

  internal suspend fun recoverIfNeeded(executor: FrontendAsyncRequestExecutor, session: ClientAppSession) {
    executor.flushQueuesAsync()
    val frontendState = session.collectFrontendVersions()

    val documentsOperationModel = session.protocol.documentsOperationModel.requestResponseModel.riderRequestResponseModelModel

    // The backend answers with the versions of those items that differ from the snapshot; an empty
    // list means both sides agree.
    val differentChanges = documentsOperationModel.getDifferentBackendVersions.startSuspending(frontendState.toList())
    if (differentChanges.isEmpty()) return
    // Requests queued since the drain may explain the difference, so this round gives up and
    // leaves the state as it is.
    if (!executor.isRequestQueueEmpty()) return

    executor.flushQueuesAsync()
    val curFrontendState = session.collectFrontendVersions()
    // Any edit between the two snapshots changes the set, so the backend's answer no longer
    // applies to the current state.
    if (curFrontendState != frontendState) return // outdated check

    val log: Logger = Logger.getInstance(MethodHandles.lookup().lookupClass())
    // The frontend side of the message shows only snapshot entries whose id is among the ids the
    // backend reported.
    log.error("Mismatch detected. Trigger recovering." +
              " frontend: ${frontendState.filter { it.id in differentChanges.map { it.id } }.joinToString()}," +
              " backend: $differentChanges")
    val newState = session.buildFrontendState(differentChanges)
    val result = documentsOperationModel.applyFrontendState.startSuspending(newState)
    // The boolean reply only selects which log line is written; a failure is not retried here.
    if (result) log.info("Successfully recovered")
    else log.info("couldn't recover, probably something changed. Try next time")
  }

  private suspend fun FrontendAsyncRequestExecutor.flushQueuesAsync() {
    // Wait and flush are repeated until the queue is empty after a pass, so requests added during
    // a pass are drained as well.
    do {
      awaitSpeculativeRequests()
      executeRequest(RiderFlushQueueRequest())
    }
    while (isRequestQueueEmpty().not())
  }

  private fun ClientAppSession.buildFrontendState(differentChanges: List<RdPatchItemVersion>): FrontendState {
    val engine = FrontendPatchEngineHost.getInstance(this)
    val docHost = FrontendDocumentHost.getInstance(this)
    val editorHost = FrontendTextControlHost.getInstance(this)
    val editorsIds = editorHost.editorsIds.toList()
    // Ids are removed once handled, so a document shared by several editors is resent only once.
    val itemsToRecover = differentChanges.map { it.id }.toMutableSet()

    val patch = engine.engine.recordChanges("applyFrontendChangesIfNeeded::recover") {
      editorsIds.forEach { editorId ->
        val docId = editorId.documentId
        if (docId in itemsToRecover) {
          itemsToRecover.remove(docId)
          // return@forEach skips the rest of this editor, including its caret check, when the
          // document synchronizer is not patch-engine based.
          val docSync = docHost.getSynchronizer(docId) as? PatchEngineDocumentSynchronizer ?: return@forEach
          docSync.sendInitialTextChange()
        }
        // Editor ids and document ids share this one set, because the backend reports both kinds
        // together.
        if (editorId in itemsToRecover) {
          itemsToRecover.remove(editorId)
          val editorSync = editorId.toEditor()?.getEditorSynchronizer(this@buildFrontendState) as? PatchEngineEditorSynchronizer ?: return@forEach
          editorSync.sendInitialCaretState()
        }
      }
    }
    // The state pairs the backend's differing versions with the patch that resends their initial
    // state.
    return FrontendState(differentChanges, patch)
  }


  private fun ClientAppSession.collectFrontendVersions(): Set<RdPatchItemVersion> {
    val docHost = FrontendDocumentHost.getInstance(this)
    val editorHost = FrontendTextControlHost.getInstance(this)
    val editorsIds = editorHost.editorsIds.toList()
    val frontendState = mutableSetOf<RdPatchItemVersion>()
    for (editorId in editorsIds) {
      val docId = editorId.documentId
      val docSync = docHost.getSynchronizer(docId) as? PatchEngineDocumentSynchronizer ?: continue
      // Document entries carry an empty string and the document id as well as the synchronizer's
      // version.
      frontendState.add(RdPatchDocumentVersion(docSync.version, "", docId))
      // continue here and above drops this editor's caret entry; a missing document synchronizer
      // also drops its document entry.
      val editorSync = editorId.toEditor()?.getEditorSynchronizer(this) as? PatchEngineEditorSynchronizer ?: continue
      frontendState.add(RdPatchEditorVersion(editorSync.getVersion(), editorSync.textControlId))
    }
    return frontendState
  }
}
