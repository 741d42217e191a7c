/*
 * Serves a solution rooted at the sandbox and runs the front end's protocol work on the AWT event
 * thread. The back side then asks the front end to save and reload the file open in an editor.
 * First the document is edited in a write command, saved, and the disk is checked. Then the file
 * is rewritten on disk and a reload is asked for twice. While the back side has a current command
 * set, the editor keeps its text. After the command is cleared, the editor takes the disk text.
 * backendCalls starts each call on the back scheduler and polls for the front end's answer.
 */
package com.jetbrains.rider.document

import com.intellij.openapi.command.WriteCommandAction
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.serviceContainer.ComponentManagerImpl
import com.jetbrains.rd.ide.model.RdExistingSolution
import com.jetbrains.rd.ide.model.RdOpenSolution
import com.jetbrains.rd.ide.model.Solution
import com.jetbrains.rd.ide.model.riderProjectDocumentOperationModel
import com.jetbrains.rd.ide.model.documentsOperationModel
import com.jetbrains.rd.ide.model.CommandDescriptor
import com.jetbrains.rd.ide.model.rdCommandProcessor
import com.jetbrains.rd.ide.model.solutionModel
import com.jetbrains.rd.protocol.ProtocolExtListenerManager
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rdclient.client.getFrontendProjectSession
import com.jetbrains.rd.util.reactive.IScheduler
import com.jetbrains.resharper.model.awaitTrue
import com.jetbrains.rider.completion.BoundEditorTestBase
import com.jetbrains.rider.protocol.ProtocolManager
import kotlinx.coroutines.launch
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import java.awt.EventQueue
import java.nio.file.Files

/** The backend's save and reload commands for a file open in an editor, answered by the project's document host helper; no reload while a backend command runs (the reload vetoer). */
class DocumentHostHelperTest : BoundEditorTestBase() {
  /**
   * Lazy because sandbox is a TempDir field, set only after the object is built; the base first
   * reads it through projectSolution in its BeforeEach.
   */
  private val served by lazy { Solution(null, RdOpenSolution(RdExistingSolution(sandbox.toString()))) }

  override fun projectSolution(): Any? = served

  override fun frontScheduler(lifetime: Lifetime): IScheduler = object : IScheduler {
    // Active only on the dispatch thread, so front-end handlers that touch documents and editors
    // run there.
    override val isActive: Boolean get() = EventQueue.isDispatchThread()
    override fun queue(action: () -> Unit) = EventQueue.invokeLater(action)
    // Blocks until every task queued before it has run.
    override fun flush() = EventQueue.invokeAndWait {}
  }

  /**
   * The call is started on the back scheduler, where the back side's model is used. The method
   * then polls until the result is set and returns its unwrapped value. A null answer still
   * arrives inside a non-null result, so waiting ends.
   */
  private fun <T> backendCalls(call: () -> com.jetbrains.rd.framework.IRdTask<T>): T {
    var task: com.jetbrains.rd.framework.IRdTask<T>? = null
    pair.back.scheduler.queue { task = call() }
    awaitTrue("the front end's answer") { task?.result?.valueOrNull != null }
    return task!!.result.valueOrNull!!.unwrap()
  }

  @Test
  fun `the backend has an edited open file saved to disk, and a file it rewrote on disk reloaded into the editor once no command runs`() {
    startSolution(served)
    // model below looks up the solution under key 1, so it must exist first.
    awaitTrue("the solution on the backend") { pair.back.solutionModel.solutions[1] != null }
    (project as ComponentManagerImpl).coroutineScope.launch { ProtocolManager.SessionsFlowInitializer().execute(project) }
    // the solution's protocol extensions delivered to their listeners, as the project's protocol host does
    EventQueue.invokeAndWait {
      // Done in one dispatch-thread task with opening the file, so the editor opens after delivery
      // has started.
      ProtocolExtListenerManager(pair.lifetime, session, pair.front, "backend").startDeliveringMessages(project.getFrontendProjectSession(), served)
      openFile("Program.cs")
    }
    val document = FileEditorManager.getInstance(project).selectedTextEditor!!.document
    // Inserting at offset 0 turns "class ab {}\n" into "public class ab {}\n".
    EventQueue.invokeAndWait { WriteCommandAction.runWriteCommandAction(project) { document.insertString(0, "public ") } }
    val path = sandbox.resolve("Sln/Program.cs")
    // A lambda, so the model is looked up on the back scheduler thread at each call.
    val model = { pair.back.solutionModel.solutions[1]!!.riderProjectDocumentOperationModel }

    assertEquals(true, backendCalls { model().saveFiles.start(listOf(path.toString())) })
    assertEquals("public class ab {}\n", Files.readString(path))

    // not while the backend runs a command
    Files.writeString(path, "struct ab {}\n")
    // Any non-null descriptor marks a running command; the name is only a label.
    pair.back.scheduler.queue { pair.back.documentsOperationModel.rdCommandProcessor.currentCommand.set(CommandDescriptor("Reformat", isNavigation = false, isTypingPostProcessor = false)) }
    // Waiting here makes sure the reload below is asked only after the front end has seen the
    // command.
    awaitTrue("the command on the front end") { pair.front.documentsOperationModel.rdCommandProcessor.currentCommand.value != null }
    // The call still answers true, yet the editor keeps its text because a command is running.
    assertEquals(true, backendCalls { model().reloadFileAfterBackendChange.start(path.toString()) })
    assertEquals("public class ab {}\n", document.text)
    pair.back.scheduler.queue { pair.back.documentsOperationModel.rdCommandProcessor.currentCommand.set(null) }
    awaitTrue("the command over on the front end") { pair.front.documentsOperationModel.rdCommandProcessor.currentCommand.value == null }

    assertEquals(true, backendCalls { model().reloadFileAfterBackendChange.start(path.toString()) })
    // Polled, because the editor may take the new text only after the answer has arrived.
    awaitTrue("the reloaded text in the editor") { document.text == "struct ab {}\n" }
  }
}
