/*
 * Follows one document both ways between an editor and the backend's copy, with no binding done by
 * hand. The backend's solution starts first, then the sessions-flow initializer and
 * FrontendTextControlHost.joinEditorsOf run. Program.cs is opened only after those steps. A typed
 * space must reach the copy, a backend edit must reach the editor, and closing the editor must
 * drop both the copy and the backend's text control.
 */
package com.jetbrains.rider.editors

import com.intellij.openapi.command.WriteCommandAction
import com.intellij.openapi.editor.EditorModificationUtil
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.serviceContainer.ComponentManagerImpl
import com.jetbrains.rd.backend.DocumentCopies
import com.jetbrains.rd.ide.model.RdExistingSolution
import com.jetbrains.rd.ide.model.RdOpenSolution
import com.jetbrains.rd.ide.model.Solution
import com.jetbrains.rd.ide.model.documentsOperationModel
import com.jetbrains.rd.ide.model.riderProjectDocumentOperationModel
import com.jetbrains.rd.ide.model.solutionModel
import com.jetbrains.rdclient.document.getEditorSynchronizer
import com.jetbrains.rdclient.document.getTextControlId
import com.jetbrains.rdclient.editors.FrontendTextControlHost
import com.jetbrains.resharper.model.awaitTrue
import com.jetbrains.rider.completion.BoundEditorTestBase
import com.jetbrains.rider.protocol.ProtocolManager
import kotlinx.coroutines.launch
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.reactive.IScheduler
import java.awt.EventQueue

/** A solution file opened in an editor is joined to the backend's copy of its document by the host, with no binding by hand. */
class EditorJoinTest : BoundEditorTestBase() {
  /**
   * Built lazily from the sandbox path and shared by projectSolution and startSolution.
   */
  private val served by lazy { Solution(null, RdOpenSolution(RdExistingSolution(sandbox.toString()))) }

  override fun projectSolution(): Any? = served

  // the front end's protocol work runs on the UI thread, as the client's dispatcher runs it
  override fun frontScheduler(lifetime: Lifetime): IScheduler = object : IScheduler {
    override val isActive: Boolean get() = EventQueue.isDispatchThread()
    override fun queue(action: () -> Unit) = EventQueue.invokeLater(action)
    // Blocks until the events queued before it on the EDT have run.
    override fun flush() = EventQueue.invokeAndWait {}
  }

  @Test
  fun `an edit typed in an opened editor reaches the backend's copy, and the backend's edit lands in the editor`() {
    // Created before the solution starts, on the backend's side of the pair.
    val copies = DocumentCopies(pair.lifetime, pair.back) {}
    startSolution(served)
    // the backend has read the solution; the session's start-up activity and the launcher's join run as the project opens
    awaitTrue("the solution on the backend") { pair.back.solutionModel.solutions[1] != null }
    // Set on the backend's scheduler for the solution held under key 1.
    pair.back.scheduler.queue { pair.back.solutionModel.solutions[1]!!.riderProjectDocumentOperationModel.isReady.set(true) }
    (project as ComponentManagerImpl).coroutineScope.launch { ProtocolManager.SessionsFlowInitializer().execute(project) }
    FrontendTextControlHost.getInstance(session).joinEditorsOf(project)

    EventQueue.invokeAndWait { openFile("Program.cs") }
    val editor = FileEditorManager.getInstance(project).selectedTextEditor!!
    val id = editor.getTextControlId()!!
    // Waits for both the copy's text and a text control registered under the editor's id.
    awaitTrue("the document's copy and the editor on the backend") {
      copies.text(id.documentId) == "class ab {}\n" && pair.back.documentsOperationModel.textControls.containsKey(id)
    }
    assertTrue(editor.getEditorSynchronizer(session)!!.isSelected)

    // The caret is at 0 here, so the space goes before "class".
    EventQueue.invokeAndWait { WriteCommandAction.runWriteCommandAction(project) { EditorModificationUtil.insertStringAtCaret(editor, " ", false, true) } }
    awaitTrue("the typed text in the backend's copy") { copies.text(id.documentId) == " class ab {}\n" }

    // The backend replaces the leading space with "public ", which the editor should then show.
    pair.back.scheduler.queue { copies.edit(id.documentId, 0, " ", "public ") }
    awaitTrue("the backend's edit in the editor") { editor.document.text == "public class ab {}\n" }

    EventQueue.invokeAndWait { FileEditorManager.getInstance(project).closeFile(FileEditorManager.getInstance(project).selectedFiles.single()) }
    // Both the copy and the backend's text controls must be gone once the only open file closes.
    awaitTrue("the copy closed with the editor") { copies.text(id.documentId) == null && pair.back.documentsOperationModel.textControls.isEmpty() }
  }
}
