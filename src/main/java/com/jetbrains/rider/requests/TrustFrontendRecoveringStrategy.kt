package com.jetbrains.rider.requests

import com.intellij.openapi.application.EDT
import com.intellij.openapi.client.ClientAppSession
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.diagnostic.logger
import com.jetbrains.rd.ide.document.PatchEngineDocumentSynchronizer
import com.jetbrains.rd.ide.editor.PatchEngineEditorSynchronizer
import com.jetbrains.rd.ide.model.documentsOperationModel
import com.jetbrains.rd.ide.model.requestResponseModel
import com.jetbrains.rdclient.client.getProtocol
import com.jetbrains.rdclient.document.FrontendDocumentHost
import com.jetbrains.rdclient.document.getEditorSynchronizer
import com.jetbrains.rdclient.editors.FrontendTextControlHost
import com.jetbrains.rdclient.editors.toEditor
import com.jetbrains.rdclient.patches.FrontendPatchEngineHost
import com.jetbrains.rdclient.requests.recovering.RecoveringStrategy
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeoutException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class TrustFrontendRecoveringStrategy(val session: ClientAppSession) : RecoveringStrategy {
  companion object {
    private val logger: Logger = logger<TrustFrontendRecoveringStrategy>()
  }

  /**
   * Resends every open editor's full text and caret state so the backend adopts the frontend's
   * view.
   */
  override suspend fun recover(): Unit = withContext(Dispatchers.EDT) {
    val patchEngineHost = FrontendPatchEngineHost.getInstance(session)
    val documentHost = FrontendDocumentHost.getInstance(session)
    // Copied to a list so the loop is unaffected by editors opening or closing meanwhile.
    val editors = FrontendTextControlHost.getInstance(session).editorsIds.toList()

    // All resends are recorded into one patch, so the backend receives a single reset.
    val patch =
      patchEngineHost.engine.recordChanges("TrustFrontendRecoveringStrategy::recover") {
        for (editorId in editors) {
          // Editors whose document is not patch-engine synchronized are skipped entirely
          val documentSynchronizer = documentHost.getSynchronizer(editorId.documentId) as? PatchEngineDocumentSynchronizer ?: continue
          documentSynchronizer.sendInitialTextChange()
          (editorId.toEditor()?.getEditorSynchronizer(session) as? PatchEngineEditorSynchronizer)?.sendInitialCaretState()
        }
      }

    // A null patch means no editor had a patch-engine synchronizer, so there is nothing to reset.
    if (patch == null) {
      logger.error("Patch is empty")
      return@withContext
    }

    val model = session.getProtocol().documentsOperationModel.requestResponseModel
    // Every failure is logged and swallowed, except cancellation, which is rethrown so it
    // propagates.
    try {
      model.resetEditorStates.startSuspending(patch)
    }
    catch (e: CancellationException) {
      throw e
    }
    catch (e: TimeoutException) {
      logger.error("Recovering was timed out")
    }
    catch (e: Throwable) {
      logger.error("Error occurred during recovering", e)
    }
  }
}
