/*
 * Tests how typing, cutting, pasting and a patch-engine editor action in an open file travel to a
 * backend played by the back side of a protocol pair. Most tests first call serveSolution to put
 * the project's solution on the pair and attach a Host, then call openBoundFile to bind Program.cs
 * to a text buffer on the back side. They then drive handlers on the UI thread with the data
 * context from context(). The backend's reactions are advised into thread-safe lists and polled
 * with awaitTrue, because they arrive on other threads. The async typing registry flag is turned
 * off before each test and on again after it.
 */
package com.jetbrains.rider.editorActions

import com.intellij.openapi.actionSystem.CommonDataKeys
import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.actionSystem.impl.SimpleDataContext
import com.intellij.openapi.client.ClientAppSession
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.actionSystem.EditorActionManager
import com.intellij.openapi.editor.actionSystem.TypedAction
import com.intellij.openapi.editor.actions.CopyOrCutActionHandler
import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.ide.CopyPasteManager
import com.intellij.openapi.project.Project
import com.intellij.psi.PsiFile
import com.jetbrains.rd.framework.IProtocol
import com.jetbrains.rd.framework.RdId
import com.jetbrains.rd.ide.model.ActionExecuteRequest
import com.jetbrains.rd.ide.model.ClipboardHandlerRequest
import com.jetbrains.rd.ide.model.CreationSide
import com.jetbrains.rd.ide.model.RdExistingSolution
import com.jetbrains.rd.ide.model.RdFileDocumentId
import com.jetbrains.rd.ide.model.RdOpenSolution
import com.jetbrains.rd.ide.model.RiderTextBufferDocumentModel
import com.jetbrains.rd.ide.model.Solution
import com.jetbrains.rd.ide.model.TypeData
import com.jetbrains.rd.ide.model.actionsModel
import com.jetbrains.rd.ide.model.solutionModel
import com.jetbrains.rd.ide.model.typingAssistModel
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.reactive.IPropertyView
import com.jetbrains.rd.util.reactive.Property
import com.jetbrains.rider.document.DocumentSyncTestBase
import com.jetbrains.rider.document.FrontendDocumentSuppressor
import com.jetbrains.rider.document.TextBufferDocumentSynchronizer
import com.jetbrains.rider.projectView.SolutionInitializerService
import com.jetbrains.rider.projectView.solution
import com.jetbrains.rider.protocol.IProtocolHost
import com.jetbrains.rider.protocol.ProtocolKeys
import com.jetbrains.resharper.model.awaitTrue
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.BeforeEach
import org.junit.jupiter.api.Test
import com.intellij.openapi.util.registry.Registry
import com.jetbrains.rd.ide.model.ActionCallStrategyKind
import com.jetbrains.rd.ide.model.RdApplyPatchRequest
import com.jetbrains.rd.ide.model.TextControlId
import com.jetbrains.rd.ide.model.TextControlLocation
import com.jetbrains.rdclient.editors.FrontendTextControlHost
import com.jetbrains.rdclient.requests.FrontendAsyncRequestExecutor
import org.junit.jupiter.api.Assertions.assertTrue
import java.awt.EventQueue
import java.awt.datatransfer.DataFlavor
import java.awt.datatransfer.StringSelection
import java.util.concurrent.CopyOnWriteArrayList

/** A language's typing assistance as the backend serves it: every typed key is only observed by the backend. */
class ObservingTypedHandler : FrontendTypedHandler {
  /**
   * Every answer is fixed: false for the completion, typing assist and sync queries, true for both
   * availability checks, so the handler applies to any file at any offset.
   */
  override fun isCompletionTerminator(editor: Editor, c: Char) = false
  override fun isWritableTypingAssist(editor: Editor, c: Char) = false
  override fun isBackendTypedActionSync(frontendId: String, project: Project) = false
  override fun isAvailable(file: PsiFile) = true
  override fun isAvailable(file: PsiFile, offset: Int) = true
}

/** Typing, cut and paste in an open file of a project whose backend is played by the pair's backend side. */
class EditingJobsTest : DocumentSyncTestBase() {
  // the pair's backend answers no typing sessions: keys go the synchronous way
  @BeforeEach
  fun noTypingSessions() = Registry.get("rider.typing.async").setValue(false)

  /**
   * Registry values are process-wide, so the flag is set back after every test; without this,
   * later tests in the same run would still type the synchronous way.
   */
  @AfterEach
  fun typingSessionsAgain() = Registry.get("rider.typing.async").setValue(true)

  /**
   * The project finds this host through ProtocolKeys.protocolHostKey. protocol, lifetime and
   * session are getters that read the pair and the test on each call, while project and
   * projectFlow keep the test's project as it was when the host was built.
   */
  private inner class Host : IProtocolHost {
    override val id = "test"
    override val protocol: IProtocol get() = pair.front
    override val project: IPropertyView<Project?> = Property(this@EditingJobsTest.project)
    override val projectFlow: StateFlow<Project?> = MutableStateFlow(this@EditingJobsTest.project)
    override val lifetime: Lifetime get() = pair.lifetime
    override val session: ClientAppSession get() = this@EditingJobsTest.session
  }

  /** The project's solution served over the pair; returns the backend's side of it. */
  private fun serveSolution(readyForTyping: Boolean): Solution {
    // The solution is created on the front side and put under key 1 on the front scheduler. The
    // back side has it only after the protocol carries it across, so the wait that follows is
    // needed before reading it.
    val solution = Solution(null, RdOpenSolution(RdExistingSolution(sandbox.resolve("Sln").toString()).apply { solutionFileName.set("Sln.sln") }))
    pair.front.scheduler.queue { pair.front.solutionModel.solutions[1] = solution }
    awaitTrue("the solution on the backend") { pair.back.solutionModel.solutions[1] != null }
    // The front-side solution and the Host are stored as project user data, where later lookups
    // through these keys find them.
    project.putUserData(SolutionInitializerService.solutionKey, SolutionInitializerService.SolutionKey(solution))
    project.putUserData(ProtocolKeys.protocolHostKey, Host())
    val back = pair.back.solutionModel.solutions.getValue(1)
    // Readiness is set on the back side's scheduler and awaited on the front copy. With false the
    // solution stays not ready, which the paste test needs for its first paste to go to the
    // platform.
    if (readyForTyping) {
      pair.back.scheduler.queue { back.solutionLifecycle.isReadyForTyping.set(true) }
      awaitTrue("ready for typing") { solution.solutionLifecycle.isReadyForTyping.valueOrNull == true }
    }
    return back
  }

  /** Opens Program.cs with its document kept equal to a text buffer on the backend's side; returns the editor and that buffer. */
  private fun openBoundFile(): Pair<Editor, RiderTextBufferDocumentModel> {
    // Program.cs is expected to read "class ab {}\n", and every offset in the tests depends on it:
    // offsets 6 to 8 hold "ab", and offset 8 is just after the "b".
    openFile("Program.cs")
    val editor = FileEditorManager.getInstance(project).selectedTextEditor!!
    val file = FileEditorManager.getInstance(project).selectedFiles.single()
    // The front model starts from the editor's text. The back model is not master, so it takes its
    // text from the front model.
    val front = RiderTextBufferDocumentModel(emptyList(), CreationSide.Frontend).apply { text.reset(editor.document.text) }
    val back = RiderTextBufferDocumentModel(emptyList(), CreationSide.Frontend, isMaster = false)
    // Both models get the same RdId and the same binding name, so the two sides bind as one entity
    // across the pair.
    front.identify(pair.front.identity, RdId(77))
    back.identify(pair.back.identity, RdId(77))
    front.bind(pair.lifetime, pair.front, "document")
    back.bind(pair.lifetime, pair.back, "document")
    // The synchronizer's lifetime is tied to the pair, so it stops when the pair ends rather than
    // with an editor document lifetime.
    val synchronizer = object : TextBufferDocumentSynchronizer(session, editor.document, file, front, RdFileDocumentId(file.path), FrontendDocumentSuppressor()) {
      override val documentLifetime: Lifetime get() = pair.lifetime
    }
    // Edits reach the front model only once the synchronizer listens to the document, and from
    // there the back buffer.
    editor.document.addDocumentListener(synchronizer)
    awaitTrue("the text on the backend") { back.text.currentText == "class ab {}\n" }
    return editor to back
  }

  /**
   * This data context holds only the project and the editor, which is what the typed and action
   * handlers read here.
   */
  private fun context(editor: Editor): DataContext =
    SimpleDataContext.builder().add(CommonDataKeys.PROJECT, project).add(CommonDataKeys.EDITOR, editor).build()

  @Test
  fun `a key typed in an open file is told to the backend's typing assist and reaches its text buffer`() {
    val backSolution = serveSolution(readyForTyping = true)
    val told = CopyOnWriteArrayList<TypeData>()
    // The listener is advised before the file opens, so no notice of a typed key is missed.
    backSolution.typingAssistModel.readonlyType.advise(pair.lifetime) { told.add(it) }
    val (editor, back) = openBoundFile()

    // The caret and the typed key are handled inside invokeAndWait on the UI thread. The key at
    // offset 8 turns "class ab {}" into "class abc {}".
    EventQueue.invokeAndWait {
      editor.caretModel.moveToOffset(8)
      TypedAction.getInstance().getHandler().execute(editor, 'c', context(editor))
    }
    awaitTrue("the typed key in the backend's text") { back.text.currentText == "class abc {}\n" }
    awaitTrue("the typing assist told") { told.isNotEmpty() }
    // single() also checks that exactly one notice came for the one key.
    assertEquals('c', told.single().char)
  }

  @Test
  fun `a typing policy that turns typing off leaves the key to the platform, untold to the backend's typing assist`() {
    val backSolution = serveSolution(readyForTyping = true)
    val told = CopyOnWriteArrayList<TypeData>()
    backSolution.typingAssistModel.readonlyType.advise(pair.lifetime) { told.add(it) }
    // The policy forces typing off for any session. It is registered before the file is opened and
    // before the key is typed.
    ExtensionPointName<CustomTypingSessionPolicy>("com.intellij.rdclient.typingPolicy").point.registerExtension(object : CustomTypingSessionPolicy {
      override fun forceDisable(session: ClientAppSession) = true
    })
    val (editor, back) = openBoundFile()

    EventQueue.invokeAndWait { editor.caretModel.moveToOffset(8); TypedAction.getInstance().getHandler().execute(editor, 'c', context(editor)) }
    // the typed key's change follows on the same wire what the typing assist would have been told first
    awaitTrue("the typed key in the backend's text") { back.text.currentText == "class abc {}\n" }
    assertTrue(told.isEmpty())
  }

  @Test
  fun `a cut asks the backend's clipboard handler first, then cuts the selection on the front end`() {
    serveSolution(readyForTyping = true)
    val requests = CopyOnWriteArrayList<ClipboardHandlerRequest>()
    // Every clipboard request that reaches the back side is recorded.
    pair.back.actionsModel.copyOrCutHandler.advise(pair.lifetime) { requests.add(it) }
    val (editor, back) = openBoundFile()

    EventQueue.invokeAndWait {
      // The selection from 6 to 8 covers "ab", so cutting it leaves two spaces: "class  {}\n".
      editor.selectionModel.setSelection(6, 8)
      EditorActionManager.getInstance().getActionHandler("EditorCut").execute(editor, null, context(editor))
    }
    awaitTrue("the request on the backend") { requests.isNotEmpty() }
    assertEquals("TextControl.Cut", requests.single().actionId)
    // The platform clipboard holds the cut text, which shows the cut itself ran on the front end
    // even though the backend was asked first.
    assertEquals("ab", CopyPasteManager.getInstance().contents!!.getTransferData(DataFlavor.stringFlavor))
    awaitTrue("the cut on the backend's text") { back.text.currentText == "class  {}\n" }
  }

  @Test
  fun `a paste goes to the platform until the solution is ready for typing, then to the backend`() {
    val backSolution = serveSolution(readyForTyping = false)
    val executed = CopyOnWriteArrayList<ActionExecuteRequest>()
    // Values on the execute signal may be null, so only non-null requests are kept.
    pair.back.actionsModel.execute.advise(pair.lifetime) { it?.let(executed::add) }
    val (editor, back) = openBoundFile()
    CopyPasteManager.getInstance().setContents(StringSelection("Program"))
    val paste = EditorActionManager.getInstance().getActionHandler("EditorPaste")

    // With the caret at offset 6, the pasted "Program" goes before "ab", which gives "class
    // Programab {}\n".
    EventQueue.invokeAndWait { editor.caretModel.moveToOffset(6); paste.execute(editor, null, context(editor)) }
    awaitTrue("the platform's paste on the backend's text") { back.text.currentText == "class Programab {}\n" }

    // The back side marks the solution ready, and the front copy is awaited before the second
    // paste so that it takes the backend route.
    pair.back.scheduler.queue { backSolution.solutionLifecycle.isReadyForTyping.set(true) }
    awaitTrue("ready for typing") { project.solution.solutionLifecycle.isReadyForTyping.valueOrNull == true }
    EventQueue.invokeAndWait { paste.execute(editor, null, context(editor)) }
    awaitTrue("the paste run on the backend") { executed.isNotEmpty() }
    assertEquals("TextControl.Paste", executed.single().backendActionId)
    // The back side here only records the request and does nothing with it, so the text stays as
    // the first paste left it.
    assertEquals("class Programab {}\n", editor.document.text)
  }

  @Test
  fun `with the patch engine on, an editor action runs on the front end and its request goes to the request executor`() {
    // The patch engine flag is global, so the finally block sets it back even when an assertion
    // fails.
    Registry.get("patch.engine.enabled").setValue(true)
    try {
      // a plain text file (C# is the backend's language)
      java.nio.file.Files.writeString(sandbox.resolve("Sln").resolve("Program.txt"), "class ab {}\n")
      openFile("Program.txt")
      val editor = FileEditorManager.getInstance(project).selectedTextEditor!!
      val file = FileEditorManager.getInstance(project).selectedFiles.single()
      // The editor gets a text control id built from the file's path, stored under the key the
      // front-end text control host reads.
      editor.putUserData(FrontendTextControlHost.textControlKey, TextControlId(RdFileDocumentId(file.path), 0, TextControlLocation.EditorTab))
      val cut = RiderAsyncEditorActionHandler("EditorCut", CopyOrCutActionHandler(true), ActionCallStrategyKind.FrontendFirst)

      // The 6 to 8 selection removes "ab". The next line checks the text with no wait, so the
      // front-first action has already edited the document when execute returns.
      EventQueue.invokeAndWait { editor.selectionModel.setSelection(6, 8); cut.execute(editor, null, context(editor)) }
      assertEquals("class  {}\n", editor.document.text)
      // plain text is no language of the backend's, so the action's patch is only applied there
      assertTrue(FrontendAsyncRequestExecutor.getInstance(session).submitted.single() is RdApplyPatchRequest)
    }
    finally {
      Registry.get("patch.engine.enabled").setValue(false)
    }
  }
}
