package com.jetbrains.rider.completion

import com.intellij.codeInsight.lookup.LookupManager
import com.intellij.codeInsight.lookup.impl.LookupImpl
import com.intellij.openapi.actionSystem.ActionManager
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.CommonDataKeys
import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.application.Application
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.util.registry.Registry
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
import com.jetbrains.rdclient.protocol.RdDispatcher
import com.jetbrains.resharper.model.awaitTrue
import com.jetbrains.rider.protocol.ProtocolManager
import kotlinx.coroutines.launch
import org.junit.jupiter.api.AfterEach
import java.awt.EventQueue
import java.lang.reflect.Proxy
import java.nio.file.Files

/**
 * A file of the served solution in an editor the host joins to the backend stand-in's copies, which answer its
 * completion sessions; the front end's protocol work is dispatched on the UI thread, as the client's dispatcher does.
 */
abstract class JoinedEditorTestBase : BoundEditorTestBase() {
  private val served by lazy { Solution(null, RdOpenSolution(RdExistingSolution(sandbox.toString()))) }
  lateinit var copies: DocumentCopies

  override fun projectSolution(): Any? = served

  // made before the application is: its modalities are not asked for here
  override fun frontScheduler(lifetime: Lifetime): IScheduler =
    RdDispatcher(Proxy.newProxyInstance(javaClass.classLoader, arrayOf(Application::class.java)) { _, _, _ -> null } as Application, lifetime)

  /** Opens [name] with [text] in an editor, once the backend has the editor. */
  fun openJoined(name: String, text: String): Editor {
    // its backend answers no typing sessions: keys and chosen items go the synchronous way
    Registry.get("rider.typing.async").setValue(false)
    copies = DocumentCopies(pair.lifetime, pair.back) {}
    startSolution(served)
    awaitTrue("the solution on the backend") { pair.back.solutionModel.solutions[1] != null }
    pair.back.scheduler.queue { pair.back.solutionModel.solutions[1]!!.riderProjectDocumentOperationModel.isReady.set(true) }
    (project as ComponentManagerImpl).coroutineScope.launch { ProtocolManager.SessionsFlowInitializer().execute(project) }
    FrontendTextControlHost.getInstance(session).joinEditorsOf(project)
    Files.writeString(sandbox.resolve("Sln").resolve(name), text)
    EventQueue.invokeAndWait { openFile(name) }
    val editor = FileEditorManager.getInstance(project).selectedTextEditor!!
    val id = editor.getTextControlId()!!
    awaitTrue("the editor on the backend") { copies.text(id.documentId) == text && pair.back.documentsOperationModel.textControls.containsKey(id) }
    return editor
  }

  @AfterEach
  fun typingSessionsAgain() = Registry.get("rider.typing.async").setValue(true)

  /** Runs the host's CodeCompletion action in the project; the lookup it shows. */
  fun complete(): LookupImpl {
    val context = DataContext { if (it == CommonDataKeys.PROJECT.name) project else null }
    EventQueue.invokeAndWait { ActionManager.getInstance().getAction("CodeCompletion").actionPerformed(AnActionEvent.createFromDataContext("", null, context)) }
    return LookupManager.getInstance(project).activeLookup as LookupImpl
  }
}
