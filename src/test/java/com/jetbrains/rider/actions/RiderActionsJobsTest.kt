/*
 * LineCommentAction is a RiderCommentActionBase whose front-end part records the caret offset it
 * runs at. RiderActionsJobsTest relies on DocumentSyncTestBase for project, session, pair, sandbox
 * and openFile. serveSolution puts a solution on the pair's front model, waits for the back side
 * to see it, and attaches that solution and an IProtocolHost built from the pair to the project.
 * The back side's actionsModel.execute is advised to collect the backend action ids that are
 * requested, and the tests compare those with the front-end runs. The patch-engine test answers
 * requests by hand, through RdTasks it holds until it releases them.
 */
package com.jetbrains.rider.actions

import com.intellij.codeInsight.actions.AsyncActionExecutionService
import com.intellij.codeInsight.actions.MultiCaretCodeInsightAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.CommonDataKeys
import com.intellij.openapi.actionSystem.Presentation
import com.intellij.openapi.actionSystem.impl.SimpleDataContext
import com.intellij.openapi.client.ClientAppSession
import com.intellij.openapi.editor.Caret
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.registry.Registry
import com.jetbrains.rd.framework.IProtocol
import com.jetbrains.rd.ide.model.ActionExecuteRequest
import com.jetbrains.rd.ide.model.RdExistingSolution
import com.jetbrains.rd.ide.model.RdOpenSolution
import com.jetbrains.rd.ide.model.RdSuccessResponse
import com.jetbrains.rd.ide.model.RdRequestInfo
import com.jetbrains.rd.ide.model.RdResponse
import com.jetbrains.rd.ide.model.documentsOperationModel
import com.jetbrains.rd.ide.model.requestResponseModel
import com.jetbrains.rd.framework.impl.RdTask
import com.jetbrains.rd.ide.model.Solution
import com.jetbrains.rd.ide.model.actionsModel
import com.jetbrains.rd.ide.model.solutionModel
import com.jetbrains.rd.lang.ProtocolLanguageManager
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.reactive.IPropertyView
import com.jetbrains.rd.util.reactive.Property
import com.jetbrains.rdclient.actions.cwm.FrontendCallActionRequest
import com.jetbrains.rdclient.requests.FrontendAsyncRequest
import com.jetbrains.rdclient.requests.FrontendAsyncRequestExecutor
import com.jetbrains.rdclient.util.idea.language
import com.jetbrains.rider.actions.base.RiderAnAction
import com.jetbrains.rider.actions.impl.RiderCommentActionBase
import com.jetbrains.rider.projectView.SolutionLifecycleHost
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.impl.performInputEventActions
import com.jetbrains.rd.ide.model.asyncActionsModel
import com.jetbrains.rd.ide.model.riderAsyncActionModel
import com.jetbrains.rider.document.DocumentSyncTestBase
import com.jetbrains.rider.projectView.SolutionInitializerService
import com.jetbrains.rider.protocol.IProtocolHost
import com.jetbrains.rider.protocol.ProtocolKeys
import com.jetbrains.resharper.model.awaitTrue
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertThrows
import org.junit.jupiter.api.Test
import java.awt.EventQueue
import java.util.concurrent.CopyOnWriteArrayList

/** A comment action of a language (front-end part: a line comment at each caret). */
class LineCommentAction : RiderCommentActionBase() {
  /**
   * A thread-safe list: the event thread writes to it and the test thread reads it.
   */
  val frontendRuns = CopyOnWriteArrayList<Int>()
  override fun getMainMenuPresentationText() = "Comment with Line Comment"
  /**
   * Each call builds a new action, and invoke runs once per caret, so two carets add two offsets.
   */
  override fun getFrontendAction() = object : MultiCaretCodeInsightAction() {
    override fun invoke(editor: Editor, caret: Caret) { frontendRuns.add(caret.offset) }
  }
}

/** The comment action, the async action execution service and the action update interceptor in a project whose backend is the pair's backend side. */
class RiderActionsJobsTest : DocumentSyncTestBase() {
  /**
   * Gives the project a protocol host backed by the test's pair front protocol, lifetime and
   * session. The project is exposed both as a Property and as a StateFlow that hold the same
   * value.
   */
  private inner class Host : IProtocolHost {
    override val id = "test"
    override val protocol: IProtocol get() = pair.front
    override val project: IPropertyView<Project?> = Property(this@RiderActionsJobsTest.project)
    override val projectFlow: StateFlow<Project?> = MutableStateFlow(this@RiderActionsJobsTest.project)
    override val lifetime: Lifetime get() = pair.lifetime
    override val session: ClientAppSession get() = this@RiderActionsJobsTest.session
  }

  private fun serveSolution() {
    // The solution lives in sandbox/Sln, and its file name is set to Sln.sln.
    val solution = Solution(null, RdOpenSolution(RdExistingSolution(sandbox.resolve("Sln").toString()).apply { solutionFileName.set("Sln.sln") }))
    // The solution goes in under key 1 on the front scheduler. The test then waits until the back
    // side has it and only afterwards attaches it to the project.
    pair.front.scheduler.queue { pair.front.solutionModel.solutions[1] = solution }
    awaitTrue("the solution on the backend") { pair.back.solutionModel.solutions[1] != null }
    project.putUserData(SolutionInitializerService.solutionKey, SolutionInitializerService.SolutionKey(solution))
    project.putUserData(ProtocolKeys.protocolHostKey, Host())
  }

  @Test
  fun `a comment action at one caret of a backend language asks the backend, at two carets runs on the front end`() {
    serveSolution()
    val executed = CopyOnWriteArrayList<String>()
    // Records the backend id of every execute request; null values are skipped.
    pair.back.actionsModel.execute.advise(pair.lifetime) { it?.let { r: ActionExecuteRequest -> executed.add(r.backendActionId) } }
    openFile("Program.cs")
    val editor = FileEditorManager.getInstance(project).selectedTextEditor!!
    // Associates the protocol language id "COMMENT_TEST" with the editor's language, which makes
    // it the backend language of the test's title.
    ProtocolLanguageManager.getInstance()!!.addAssociation("COMMENT_TEST", editor.language!!.id)
    val action = LineCommentAction()
    val context = SimpleDataContext.builder().add(CommonDataKeys.PROJECT, project).add(CommonDataKeys.EDITOR, editor).build()
    val presentation = Presentation()
    // Each call builds a new event, but they all share one presentation, so its text can be read
    // after the action.
    fun event() = AnActionEvent(null, context, "MainMenu", presentation)

    // With one caret, the action asks the backend for "RiderLineComment" and does not run the
    // front-end part; frontendRuns stays empty until the two-caret call.
    EventQueue.invokeAndWait { action.perform(event(), "CommentByLineComment", action.getFrontendAction()) }
    assertEquals("Comment with Line Comment", presentation.text)
    awaitTrue("the backend asked") { executed.isNotEmpty() }
    assertEquals(listOf("RiderLineComment"), executed) // the backend's id of the action

    EventQueue.invokeAndWait {
      // A second caret at offset 6 makes two carets, so this time the front-end action runs at
      // both of them.
      editor.caretModel.addCaret(6)
      action.perform(event(), "CommentByLineComment", action.getFrontendAction())
    }
    // Both offsets come from the second call. The backend was asked only once, by the first call.
    assertEquals(2, action.frontendRuns.size)
    assertEquals(1, executed.size)
  }

  @Test
  fun `with the patch engine the block after an action waits for the action's request, and is dropped when the action throws`() {
    Registry.get("patch.engine.enabled").setValue(true)
    try {
      val service = AsyncActionExecutionService.getInstance(project)
      val executor = FrontendAsyncRequestExecutor.getInstance(session)
      val after = CopyOnWriteArrayList<String>()
      var request: FrontendAsyncRequest? = null
      // the backend holds its answer until the test lets it go
      val answers = CopyOnWriteArrayList<Pair<RdRequestInfo, RdTask<RdResponse>>>()
      // The handler returns an unfinished RdTask and keeps it with its request info. The after
      // block cannot run until the test sets a result on that task.
      pair.back.documentsOperationModel.requestResponseModel.request.set(null, null) { _, info -> RdTask<RdResponse>().also { answers.add(info to it) } }
      EventQueue.invokeAndWait {
        // The action block submits a FrontendCallActionRequest with an empty patch and keeps it,
        // so its id can be compared; the after block records the action id.
        service.withExecutionAfterAction("ReformatCode", {
          request = FrontendCallActionRequest(FrontendAsyncRequest.emptyPatch, "ReformatCode", session).also(executor::submitRequest)
        }) { after.add("ReformatCode") }
      }
      // An empty invokeAndWait lets events queued by the first call run first. The list is still
      // empty because the backend has not answered yet.
      EventQueue.invokeAndWait {}
      assertEquals(emptyList<String>(), after)
      awaitTrue("the request on the backend") { answers.isNotEmpty() }
      // The request the backend received is the one the action submitted.
      assertEquals(request!!.id, answers.single().first.requestId)
      // The success response is set on the back scheduler, and that releases the held after block.
      pair.back.scheduler.queue { answers.single().second.set(RdSuccessResponse(request!!.id, FrontendAsyncRequest.emptyPatch)) }
      awaitTrue("the block after the action") { after.isNotEmpty() }

      EventQueue.invokeAndWait {
        // When the action throws, error() gives an IllegalStateException, which reaches the
        // caller.
        assertThrows(IllegalStateException::class.java) {
          service.withExecutionAfterAction("OptimizeImports", { error("the action failed") }) { after.add("OptimizeImports") }
        }
      }
      EventQueue.invokeAndWait {}
      // Only ReformatCode is listed: the after block of the action that threw never runs, even
      // after the queue is flushed.
      assertEquals(listOf("ReformatCode"), after)
    }
    finally {
      Registry.get("patch.engine.enabled").setValue(false)
    }
  }

  @Test
  fun `an input event's backend action is left out until the backend is ready for actions, then runs on the backend`() {
    serveSolution()
    val executed = CopyOnWriteArrayList<String>()
    pair.back.actionsModel.execute.advise(pair.lifetime) { it?.let { r: ActionExecuteRequest -> executed.add(r.backendActionId) } }
    val frontendRuns = CopyOnWriteArrayList<String>()
    // A RiderAnAction with the id RunUnitTests, next to a plain front-end AnAction in the same
    // list.
    val backendAction = object : RiderAnAction("RunUnitTests") {}
    val frontendAction = object : AnAction("Show Test Results") {
      override fun actionPerformed(e: AnActionEvent) { frontendRuns.add("ShowTestResults") }
    }
    val context = SimpleDataContext.builder().add(CommonDataKeys.PROJECT, project).build()

    // The backend is not ready yet, so only the front-end action runs and no execute request is
    // sent.
    EventQueue.invokeAndWait { performInputEventActions(listOf(backendAction, frontendAction), context, "keyboard shortcut") }
    assertEquals(listOf("ShowTestResults"), frontendRuns)

    // Both conditions are set before the second call: the backend's ready flag, awaited until the
    // front side sees it, and the lifecycle host's isBackendLoaded, set on the event thread.
    pair.back.scheduler.queue { pair.back.asyncActionsModel.riderAsyncActionModel.actionBackendReady.set(true) }
    awaitTrue("the backend ready for actions") { pair.front.asyncActionsModel.riderAsyncActionModel.actionBackendReady.valueOrNull == true }
    EventQueue.invokeAndWait {
      SolutionLifecycleHost.getInstance(project).isBackendLoaded.set(true)
      performInputEventActions(listOf(backendAction, frontendAction), context, "keyboard shortcut")
    }
    // Now the backend action is requested, and frontendRuns stays at 1, so the front-end action in
    // the same list does not run this time.
    awaitTrue("the backend asked") { executed.isNotEmpty() }
    assertEquals(listOf("RunUnitTests"), executed)
    assertEquals(1, frontendRuns.size)
  }
}
