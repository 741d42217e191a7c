/*
 * Suppresses inline completion's reaction to document edits around editor requests. When a typing
 * or editor-action request completes, the editor's handler starts ignoring document changes and a
 * nested lifetime is stored under the request id. When a response carrying that id is executed,
 * the lifetime is terminated, which resumes the handler and drops the entry. The lifetime is
 * nested in the session's, so ending the session also ends the suppression.
 */
package com.jetbrains.rider.completion.ai

import com.intellij.codeInsight.inline.completion.InlineCompletion
import com.intellij.codeInsight.inline.completion.InlineCompletionHandler
import com.intellij.openapi.client.ClientAppSession
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.rd.util.lifetime
import com.jetbrains.rd.ide.model.RdResponse
import com.jetbrains.rd.util.lifetime.LifetimeDefinition
import com.jetbrains.rdclient.editorActions.cwm.FrontendCallEditorActionRequest
import com.jetbrains.rdclient.editorActions.cwm.FrontendTypeKeyRequest
import com.jetbrains.rdclient.editors.toEditorOrNull
import com.jetbrains.rdclient.requests.FrontendAsyncRequest
import com.jetbrains.rdclient.requests.FrontendAsyncRequestListener

/**
 * Makes the inline completion handler of an editor ignore document changes
 * from the moment an editor request completes until its responses are executed.
 */
internal class RiderPatchEngineDocumentEventsSynchronizer : FrontendAsyncRequestListener {
  /**
   * Keyed by request id. Each entry is removed when its lifetime terminates.
   */
  private val suppressors = HashMap<Long, LifetimeDefinition>()

  override fun requestSubmitted(session: ClientAppSession, request: FrontendAsyncRequest) {
    // Nothing to do
  }

  override fun requestCompleted(session: ClientAppSession, request: FrontendAsyncRequest, response: RdResponse) {
    // Other request types, and ids that resolve to no editor, get no entry at all.
    val editor = request.findEditorForRequest() ?: return
    // The lifetime is nested in the session's lifetime.
    val lifetime = session.lifetime.createNested()
    suppressors[request.id] = lifetime
    // This removal also runs when the session lifetime ends, not only after responses execute.
    lifetime.onTermination { suppressors.remove(request.id) }
    // Without a handler the entry still exists and is terminated the usual way.
    InlineCompletion.getHandlerOrNull(editor)?.let {
      it.isIgnoringDocumentChanges = true
      lifetime.onTermination {
        resumeDocumentChanges(it, this, request)
      }
    }
  }

  override fun responsesExecuted(session: ClientAppSession, responses: List<RdResponse>) {
    for (response in responses) {
      // Responses whose request id has no entry are skipped.
      suppressors[response.requestId]?.terminate()
    }
  }

  private fun FrontendAsyncRequest.findEditorForRequest(): Editor? = when (this) {
    is FrontendCallEditorActionRequest -> editorId.toEditorOrNull()
    is FrontendTypeKeyRequest -> editorId.toEditorOrNull()
    else -> null
  }

  companion object {
    private fun resumeDocumentChanges(
      handler: InlineCompletionHandler,
      synchronizer: RiderPatchEngineDocumentEventsSynchronizer,
      request: FrontendAsyncRequest
    ) {
      // Removing an absent key does nothing, so the order of this handler and the one registered
      // earlier does not matter.
      handler.isIgnoringDocumentChanges = false
      synchronizer.suppressors.remove(request.id)
    }
  }
}
