package com.jetbrains.rider.completion

import com.intellij.codeInsight.lookup.LookupManager
import com.intellij.openapi.actionSystem.ActionManager
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.CommonDataKeys
import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.serviceContainer.ComponentManagerImpl
import com.jetbrains.rd.backend.DocumentCopies
import com.jetbrains.rd.ide.model.RdExistingSolution
import com.jetbrains.rd.ide.model.RdOpenSolution
import com.jetbrains.rd.ide.model.Solution
import com.jetbrains.rd.ide.model.documentsOperationModel
import com.jetbrains.rd.ide.model.riderProjectDocumentOperationModel
import com.jetbrains.rd.ide.model.solutionModel
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.reactive.IScheduler
import com.jetbrains.rdclient.document.getTextControlId
import com.jetbrains.rdclient.editors.FrontendTextControlHost
import com.jetbrains.resharper.model.awaitTrue
import com.jetbrains.rider.protocol.ProtocolManager
import kotlinx.coroutines.launch
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import java.awt.EventQueue
import java.nio.file.Files

/** The host's completion action in an editor joined to the backend: the backend's session answers with the document's words. */
class CodeCompletionActionTest : BoundEditorTestBase() {
  private val served by lazy { Solution(null, RdOpenSolution(RdExistingSolution(sandbox.toString()))) }

  override fun projectSolution(): Any? = served

  override fun frontScheduler(lifetime: Lifetime): IScheduler = object : IScheduler {
    override val isActive: Boolean get() = EventQueue.isDispatchThread()
    override fun queue(action: () -> Unit) = EventQueue.invokeLater(action)
    override fun flush() = EventQueue.invokeAndWait {}
  }

  @Test
  fun `CodeCompletion starts a backend session and shows its words after the prefix, ordered by the provider weighers`() {
    val copies = DocumentCopies(pair.lifetime, pair.back) {}
    startSolution(served)
    awaitTrue("the solution on the backend") { pair.back.solutionModel.solutions[1] != null }
    pair.back.scheduler.queue { pair.back.solutionModel.solutions[1]!!.riderProjectDocumentOperationModel.isReady.set(true) }
    (project as ComponentManagerImpl).coroutineScope.launch { ProtocolManager.SessionsFlowInitializer().execute(project) }
    FrontendTextControlHost.getInstance(session).joinEditorsOf(project)
    Files.writeString(sandbox.resolve("Sln").resolve("Words.cs"), "count count count Counter Cold Cold Co")
    EventQueue.invokeAndWait { openFile("Words.cs") }
    val editor = FileEditorManager.getInstance(project).selectedTextEditor!!
    val id = editor.getTextControlId()!!
    awaitTrue("the editor on the backend") { copies.text(id.documentId) != null && pair.back.documentsOperationModel.textControls.containsKey(id) }
    EventQueue.invokeAndWait { editor.caretModel.moveToOffset(editor.document.textLength) }

    val context = DataContext { if (it == CommonDataKeys.PROJECT.name) project else null }
    EventQueue.invokeAndWait { ActionManager.getInstance().getAction("CodeCompletion").actionPerformed(AnActionEvent.createFromDataContext("", null, context)) }
    // the backend sends the most used first (count, Cold, Counter); matching the prefix's case, then the backend's priority, go first
    assertEquals(listOf("Cold", "Counter", "count"), LookupManager.getInstance(project).activeLookup!!.items.map { it.lookupString })
  }
}
