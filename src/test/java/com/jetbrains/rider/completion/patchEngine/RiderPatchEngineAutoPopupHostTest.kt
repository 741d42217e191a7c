/*
 * Drives the front-end auto-popup host with backend completion popup requests and reads back what
 * the auto-popup controller has scheduled. A request marked as not shown schedules nothing. A
 * shown request schedules a Smart completion whose condition holds only while the editor's version
 * equals the version the request was made for. Stub editor and document synchronizers are put on
 * the editor so the host can resolve the text control and its versions. The editor stub reads a
 * mutable local, so the test can move the editor to a newer version after the request is
 * scheduled.
 */
package com.jetbrains.rider.completion.patchEngine

import com.intellij.codeInsight.AutoPopupController
import com.intellij.codeInsight.completion.CompletionType
import com.intellij.openapi.editor.Document
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.psi.PsiDocumentManager
import com.jetbrains.rd.ide.document.DocumentSynchronizer
import com.jetbrains.rd.ide.editor.EditorSynchronizerBase
import com.jetbrains.rd.ide.model.CompletionMode
import com.jetbrains.rd.ide.model.CompletionPopupRequestData
import com.jetbrains.rd.ide.model.CreationSide
import com.jetbrains.rd.ide.model.EditorComponentId
import com.jetbrains.rd.ide.model.RdCaretModelChange
import com.jetbrains.rd.ide.model.RdDocumentModel
import com.jetbrains.rd.ide.model.RdDocumentVersion
import com.jetbrains.rd.ide.model.RdEditorVersion
import com.jetbrains.rd.ide.model.RdFileDocumentId
import com.jetbrains.rd.ide.model.RiderTextControlModel
import com.jetbrains.rd.ide.model.TextControlId
import com.jetbrains.rd.ide.model.TextControlLocation
import com.jetbrains.rd.platform.getOrCreateRdProjectId
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rdclient.completion.FrontendAutoPopupHost
import com.jetbrains.rdclient.document.putDocumentSynchronizer
import com.jetbrains.rdclient.document.putEditorSynchronizer
import com.jetbrains.rdclient.editors.FrontendTextControlHost
import com.jetbrains.rider.document.DocumentSyncTestBase
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import java.awt.EventQueue

/** The backend's auto-popup requests through the registered auto-popup host of the patch engine. */
class RiderPatchEngineAutoPopupHostTest : DocumentSyncTestBase() {
  @Test
  fun `the backend's request opens completion in its editor, for the editor version it was made for only`() {
    openFile("Program.cs")
    val editor = FileEditorManager.getInstance(project).selectedTextEditor!!
    val file = FileEditorManager.getInstance(project).selectedFiles.single()
    // Document id from the file's path, index 0, editor tab; the same id is used for the user data
    // and for the component id of each request.
    val id = TextControlId(RdFileDocumentId(file.path), 0, TextControlLocation.EditorTab)
    editor.putUserData(FrontendTextControlHost.textControlKey, id)
    // Captured by the stub's getVersion, so reassigning it later changes what the scheduled
    // condition compares against.
    var version = RdEditorVersion(RdDocumentVersion(1, 0), 1)
    // The stub accepts caret changes and ignores them; only its version matters here.
    editor.putEditorSynchronizer(object : EditorSynchronizerBase(session, pair.lifetime, id, RiderTextControlModel(null, CreationSide.Frontend, emptyArray()), editor) {
      override fun getVersion() = version
      override fun receiveSelection(change: RdCaretModelChange) {}
    })
    editor.document.putDocumentSynchronizer(session, object : DocumentSynchronizer {
      override val document: Document get() = editor.document
      override val modelDocument = RdDocumentModel()
      override val documentLifetime: Lifetime get() = pair.lifetime
      // The document version stays fixed at (1, 0); only the editor's version moves in this test.
      override val version = RdDocumentVersion(1, 0)
    })
    val host = FrontendAutoPopupHost.getInstance()
    // Every request carries editor version (1, 0) with 1, equal to the editor's starting version,
    // so any request scheduled here is current at first.
    fun request(shown: Boolean) = CompletionPopupRequestData(shown, null, project.getOrCreateRdProjectId(), CompletionMode.Smart, RdEditorVersion(RdDocumentVersion(1, 0), 1))
    val controller = AutoPopupController.getInstance(project)

    // the request scheduled is taken on the UI thread at once, before the controller opens it
    fun requestTaken(shown: Boolean): AutoPopupController.Request? {
      var taken: AutoPopupController.Request? = null
      // Both calls share one UI-thread task, so the controller cannot act on the request between
      // scheduling and taking it.
      EventQueue.invokeAndWait { host.autoPopupRequested(EditorComponentId(id), request(shown)); taken = controller.takeRequest(editor) }
      return taken
    }
    // A request whose shown flag is false schedules nothing, so takeRequest finds null.
    assertNull(requestTaken(false))

    val scheduled = requestTaken(true)!!
    // CompletionMode.Smart in the request becomes CompletionType.SMART in the controller's
    // request.
    assertEquals(CompletionType.SMART, scheduled.type)
    val psiFile = PsiDocumentManager.getInstance(project).getPsiFile(editor.document)!!
    // The condition is evaluated against the PSI file of the editor's document; the !! fails the
    // test if the host set no condition.
    assertTrue(scheduled.condition!!(psiFile))
    // The editor moves to (2, 0) with 2, so the request made for (1, 0) with 1 is now stale and
    // its condition must fail.
    version = RdEditorVersion(RdDocumentVersion(2, 0), 2)
    assertFalse(scheduled.condition!!(psiFile))
  }
}
