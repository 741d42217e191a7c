package com.jetbrains.rider.editorActions

import com.intellij.openapi.actionSystem.CommonDataKeys
import com.intellij.openapi.actionSystem.impl.SimpleDataContext
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.actionSystem.EditorActionManager
import com.intellij.openapi.editor.actionSystem.TypedAction
import com.intellij.openapi.extensions.impl.ExtensionsAreaImpl
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.registry.Registry
import com.intellij.psi.PsiFile
import com.intellij.serviceContainer.ComponentManagerImpl
import com.jetbrains.rd.backend.DocumentCopies
import com.jetbrains.rd.ide.model.RdExistingSolution
import com.jetbrains.rd.ide.model.RdOpenSolution
import com.jetbrains.rd.ide.model.Solution
import com.jetbrains.rd.ide.model.TypedKey
import com.jetbrains.rd.ide.model.TypedAction as TypedActionOperation
import com.jetbrains.rd.ide.model.riderProjectDocumentOperationModel
import com.jetbrains.rd.ide.model.solutionModel
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.reactive.IScheduler
import com.jetbrains.rdclient.document.getTextControlId
import com.jetbrains.rdclient.editors.FrontendTextControlHost
import com.jetbrains.resharper.model.awaitTrue
import com.jetbrains.rider.completion.BoundEditorTestBase
import com.jetbrains.rider.projectView.solution
import com.jetbrains.rider.protocol.ProtocolManager
import kotlinx.coroutines.launch
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import java.awt.EventQueue
import java.util.concurrent.CopyOnWriteArrayList

/** A language's typing assistance that edits on the backend (an auto-closed parenthesis, say). */
class WritableTypedHandler : FrontendTypedHandler {
  override fun isCompletionTerminator(editor: Editor, c: Char) = false
  override fun isWritableTypingAssist(editor: Editor, c: Char) = true
  override fun isBackendTypedActionSync(frontendId: String, project: Project) = false
  override fun isAvailable(file: PsiFile) = true
  override fun isAvailable(file: PsiFile, offset: Int) = true
}

/** A key typed, or an editor key such as Backspace pressed, in a typing session shows at once and is replaced by the backend's result once the backend acknowledges it. */
class TypingSessionTest : BoundEditorTestBase() {
  private val served by lazy { Solution(null, RdOpenSolution(RdExistingSolution(sandbox.toString()))) }

  private val preemptive = Registry.`is`("rider.completion.preemptiveness.enabled")

  override fun projectSolution(): Any? = served

  override fun frontScheduler(lifetime: Lifetime): IScheduler = object : IScheduler {
    override val isActive: Boolean get() = EventQueue.isDispatchThread()
    override fun queue(action: () -> Unit) = EventQueue.invokeLater(action)
    override fun flush() = EventQueue.invokeAndWait {}
  }

  @Test
  fun `a typed parenthesis shows at once and the backend's closing one is merged in on its acknowledgement, and so is its Backspace`() {
    Registry.get("rider.typing.async").setValue(true)
    // no preemptive completion session, which would hold the typed key until the backend answers it
    Registry.get("rider.completion.preemptiveness.enabled").setValue(false)
    ExtensionsAreaImpl.of(launcher.application).registerExtension(RiderTypedHandlersSupport.EP_NAME,
      ExtensionsAreaImpl.Entry(mapOf("language" to "C#", "implementationClass" to WritableTypedHandler::class.java.name, "order" to "first"), null))
    val copies = DocumentCopies(pair.lifetime, pair.back) {}
    startSolution(served)
    awaitTrue("the solution on the backend") { pair.back.solutionModel.solutions[1] != null }
    val back = pair.back.solutionModel.solutions[1]!!
    val operations = CopyOnWriteArrayList<String>()
    pair.back.scheduler.queue {
      back.riderProjectDocumentOperationModel.isReady.set(true)
      back.solutionLifecycle.isReadyForTyping.set(true)
      // the backend's typing assistance: the key typed and its closing parenthesis in its copy, then the acknowledgement
      back.riderProjectDocumentOperationModel.typingSession.advise(pair.lifetime) { state ->
        state?.executeReadonlyTypeAssist?.advise(pair.lifetime) { operations.add("readonly $it") }
        state?.execute?.advise(pair.lifetime) { operation ->
          operations.add((operation as? TypedActionOperation)?.actionId ?: operation.toString())
          val id = state.textControlId.documentId
          when (operation) {
            is TypedKey -> if (copies.text(id) == "class ab {}\n") copies.edit(id, 8, "", "${operation.char})") else copies.edit(id, 9, "", ")")
            // Backspace in a pair of parentheses takes both
            is TypedActionOperation -> copies.edit(id, 8, copies.text(id)!!.substring(8).takeWhile { it in "()" }, "")
          }
          state.ack.fire(operation.operationId)
        }
      }
    }
    (project as ComponentManagerImpl).coroutineScope.launch { ProtocolManager.SessionsFlowInitializer().execute(project) }
    FrontendTextControlHost.getInstance(session).joinEditorsOf(project)
    EventQueue.invokeAndWait { openFile("Program.cs") }
    val editor = FileEditorManager.getInstance(project).selectedTextEditor!!
    val id = editor.getTextControlId()!!
    awaitTrue("the document's copy on the backend") { copies.text(id.documentId) == "class ab {}\n" }
    awaitTrue("ready for typing") { project.solution.solutionLifecycle.isReadyForTyping.valueOrNull == true }

    val shown = arrayOf("")
    EventQueue.invokeAndWait {
      editor.caretModel.moveToOffset(8)
      TypedAction.getInstance().getHandler().execute(editor, '(', SimpleDataContext.builder()
        .add(CommonDataKeys.PROJECT, project).add(CommonDataKeys.EDITOR, editor).build())
      shown[0] = editor.document.text
    }
    assertEquals("class ab( {}\n", shown[0])
    awaitTrue("the backend's result in the editor") { editor.document.text == "class ab() {}\n" }
    awaitTrue("the backend's copy") { copies.text(id.documentId) == "class ab() {}\n" }
    assertEquals(1, operations.size)

    // Backspace, through the handler the descriptor registers, is a typed action of the same session
    EventQueue.invokeAndWait {
      editor.caretModel.moveToOffset(10)
      EditorActionManager.getInstance().getActionHandler("EditorBackSpace").execute(editor, null, SimpleDataContext.builder()
        .add(CommonDataKeys.PROJECT, project).add(CommonDataKeys.EDITOR, editor).build())
      shown[0] = editor.document.text
    }
    assertEquals("class ab( {}\n", shown[0])
    awaitTrue("the backend's result in the editor: ${editor.document.text} $operations ${copies.text(id.documentId)}") { editor.document.text == "class ab {}\n" }
    assertEquals("TextControl.Backspace", operations.last())
  }

  @AfterEach
  fun resetTyping() {
    Registry.get("rider.typing.async").setValue(false)
    Registry.get("rider.completion.preemptiveness.enabled").setValue(preemptive)
  }
}
