/*
 * Replaces the backend's request handler with one that records each request info and answers with
 * an empty patch. It then performs lookup-create steps directly on the handler and acts on the
 * resulting lookups. Choosing an item must send a live template item completion request naming the
 * item and the text control. Hiding a lookup explicitly must send a termination request naming the
 * lookup's id. Requests reach the backend asynchronously, so the test polls until each one is
 * recorded.
 */
package com.jetbrains.rider.completion.patchEngine.handlers

import com.intellij.codeInsight.lookup.LookupManager
import com.intellij.codeInsight.lookup.impl.LookupImpl
import com.intellij.openapi.fileEditor.FileEditorManager
import com.jetbrains.rd.framework.impl.RdTask
import com.jetbrains.rd.ide.model.CompletionItem
import com.jetbrains.rd.ide.model.CompletionItemType
import com.jetbrains.rd.ide.model.FocusDegreeModel
import com.jetbrains.rd.ide.model.RdFileDocumentId
import com.jetbrains.rd.ide.model.RdPatch
import com.jetbrains.rd.ide.model.RdRequestInfo
import com.jetbrains.rd.ide.model.RdResponse
import com.jetbrains.rd.ide.model.RdSuccessResponse
import com.jetbrains.rd.ide.model.RiderLookupCreateStep
import com.jetbrains.rd.ide.model.TextControlId
import com.jetbrains.rd.ide.model.TextControlLocation
import com.jetbrains.rd.ide.model.documentsOperationModel
import com.jetbrains.rd.ide.model.requestResponseModel
import com.jetbrains.rdclient.editors.FrontendTextControlHost
import com.jetbrains.rdclient.engine.handlers.FrontendRdPatchHandlerContext
import com.jetbrains.rdclient.requests.FrontendAsyncRequest
import com.jetbrains.rdclient.requests.PatchItemOperationType
import com.jetbrains.resharper.model.awaitTrue
import com.jetbrains.rider.document.DocumentSyncTestBase
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import java.awt.EventQueue
import java.util.concurrent.CopyOnWriteArrayList

class RiderBackendLookupCreateItemHandlerTest : DocumentSyncTestBase() {
  /**
   * Builds a template completion item from an id and a lookup string; all other arguments are
   * fixed.
   */
  private fun item(id: Int, text: String) =
    CompletionItem(id, text, CompletionItemType.TemplateItem, 0.0, 0, emptyList(), true, false, null, null, null)

  @Test
  fun `a backend lookup sends the chosen item as a live template completion, and its dismissal as a termination`() {
    val received = CopyOnWriteArrayList<RdRequestInfo>()
    // Every request is answered at once with success and an empty patch, so no patch changes the
    // document.
    pair.back.documentsOperationModel.requestResponseModel.request.set(null, null) { _, info ->
      received.add(info)
      RdTask.fromResult<RdResponse>(RdSuccessResponse(info.requestId, FrontendAsyncRequest.emptyPatch))
    }
    openFile("Program.cs")
    val editor = FileEditorManager.getInstance(project).selectedTextEditor!!
    val file = FileEditorManager.getInstance(project).selectedFiles.single()
    val editorId = TextControlId(RdFileDocumentId(file.path), 0, TextControlLocation.EditorTab)
    // The steps name this text control id, and the handler finds the editor through this key.
    editor.putUserData(FrontendTextControlHost.textControlKey, editorId)
    val handler = RiderBackendLookupCreateItemHandler()
    // Performs the step in a Perform context whose patch holds only that step, then returns the
    // editor's active lookup; the cast fails if no lookup opened.
    fun show(step: RiderLookupCreateStep): LookupImpl {
      handler.perform(step, FrontendRdPatchHandlerContext(session, RdPatch(listOf(step)), PatchItemOperationType.Perform, null))
      return LookupManager.getActiveLookup(editor) as LookupImpl
    }

    EventQueue.invokeAndWait {
      // The lookup opens at the caret, which is placed at offset 6.
      editor.caretModel.moveToOffset(6)
      // Lookup id 1, focused, with two items in order; the lookup must keep that order.
      val lookup = show(RiderLookupCreateStep(1, editorId, listOf(item(1, "for"), item(2, "foreach")), FocusDegreeModel.FOCUSED))
      assertEquals(listOf("for", "foreach"), lookup.items.map { it.lookupString })
      // Finishing with '\n' on items[1] chooses "foreach", which the first recorded request must
      // name.
      lookup.finishLookup('\n', lookup.items[1])
    }
    // The choice is sent to the backend off this thread, so the test waits for the record.
    awaitTrue("the chosen item on the backend") { received.isNotEmpty() }

    // Lookup id 2, semi-focused, is hidden explicitly; only the termination is expected from it.
    EventQueue.invokeAndWait { show(RiderLookupCreateStep(2, editorId, listOf(item(3, "if")), FocusDegreeModel.SEMI_FOCUSED)).hideLookup(true) }
    awaitTrue("the termination on the backend") { received.size == 2 }
    // Compared as (kind, description) pairs in order: the description embeds the chosen item's
    // text and the text control id, then the lookup id 2.
    assertEquals(listOf("RdLiveTemplateItemCompletionRequest" to "Complete live template item 'foreach' in $editorId",
                        "RdLookupTerminationRequest" to "Terminate lookup 2"),
                 received.map { it.kind to it.description })
  }
}
