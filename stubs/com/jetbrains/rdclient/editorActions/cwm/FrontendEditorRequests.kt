// Stand-in for the host client's editor requests: a typed key or an editor action in an editor, for the patch engine.
package com.jetbrains.rdclient.editorActions.cwm

import com.jetbrains.rd.ide.model.TextControlId
import com.jetbrains.rdclient.client.getFrontendProjectSession
import com.jetbrains.rdclient.patches.engine
import com.jetbrains.rdclient.requests.FrontendAsyncRequest
import com.jetbrains.rdclient.requests.FrontendAsyncRequestWithImmediateResult

/** What undo calls an editor action, and the group it merges into. */
class EditorActionInfo(val name: String?, val groupId: Any?)

interface FrontendTypeKeyRequest : FrontendAsyncRequest {
  val editorId: TextControlId
}

interface FrontendEditorActionRequest : FrontendAsyncRequest {
  val editorId: TextControlId
  val info: EditorActionInfo?
}

/** Marks the requests of a typed key. */
interface FrontendTypeKeyRequestBase

/** The undo command an editor action ran in, as the command processor finished it. */
class EditorActionCommandInfo(val name: String?, val groupId: Any?) {
  companion object {
    /** Runs [action]; its result, with the last command it finished (null when it ran none). */
    fun <T> capture(action: () -> T): Pair<T, EditorActionCommandInfo?> {
      val processor = com.intellij.openapi.command.CommandProcessor.getInstance()
      val before = processor.undoSteps.size
      val result = action()
      val step = processor.undoSteps.drop(before).lastOrNull()
      return result to step?.let { EditorActionCommandInfo(it.names.lastOrNull(), it.groupId) }
    }
  }
}

/** An editor action the front end ran ahead of the backend, with the patch it made, for the backend to run as well. */
class FrontendCallEditorActionRequest(
  localPatch: com.jetbrains.rd.ide.model.RdPatch,
  override val editorId: TextControlId,
  actionId: String,
  session: com.intellij.openapi.client.ClientAppSession,
  resetUndoHistoryToken: com.intellij.openapi.command.impl.ResetUndoHistoryToken?,
  val commandInfo: EditorActionCommandInfo?
) : FrontendAsyncRequestWithImmediateResult(session, localPatch, resetUndoHistoryToken), FrontendEditorActionRequest {
  val frontendActionId: String = actionId

  override val info: EditorActionInfo? get() = commandInfo?.let { EditorActionInfo(it.name, it.groupId) }

  override fun createModel(): com.jetbrains.rd.ide.model.RdRequest = com.jetbrains.rd.ide.model.RdCallEditorActionRequest(frontendActionId, editorId, patch)

  override fun debugDescription() = "Call editor action '$frontendActionId' in $editorId"

  /** Runs the action on the front end as its handler ran it (set by the handler that submits the request). */
  internal var executeFrontend: (() -> Unit)? = null

  /** The action run again at the caret, recorded: its patch is that of the action done after the backend's changes. */
  override fun doRedo(rebaseSession: com.jetbrains.rdclient.requests.FrontendRebaseSession): com.jetbrains.rd.ide.model.RdPatch {
    val execute = executeFrontend ?: return super.doRedo(rebaseSession)
    return session.engine.recordChanges("Redoing editor action '$frontendActionId'") { execute() }
  }
}

/** An editor action left to the backend alone: the front end changed nothing. */
class PhantomCallEditorActionRequest(actionId: String, override val editorId: TextControlId, val commandInfo: EditorActionCommandInfo?) :
  FrontendEditorActionRequest {
  val frontendActionId: String = actionId

  override val patch: com.jetbrains.rd.ide.model.RdPatch get() = FrontendAsyncRequest.emptyPatch

  override val info: EditorActionInfo? get() = commandInfo?.let { EditorActionInfo(it.name, it.groupId) }

  fun createModel(): com.jetbrains.rd.ide.model.RdRequest = com.jetbrains.rd.ide.model.RdCallEditorActionRequest(frontendActionId, editorId, patch)
}

/** The raw handler of typed keys while the patch engine is on: the session's factory turns a key into a request. */
object FrontendAsyncRawTypedHandler {
  /** Makes the request of a typed key in a session (a session service). */
  abstract class LocalTypeKeyRequestFactory(val session: com.intellij.openapi.client.ClientAppSession) {
    abstract suspend fun createRequest(editor: com.intellij.openapi.editor.Editor, editorId: TextControlId, charTyped: Char,
                                       nextHandler: com.intellij.openapi.editor.actionSystem.TypedActionHandler,
                                       dataContext: com.intellij.openapi.actionSystem.DataContext): FrontendAsyncRequest?

    /** Types [charTyped] with [nextHandler] while [engine] records it; the patch of what typing did. */
    protected fun typeFrontend(engine: com.jetbrains.rd.ide.requests.RdPatchEngine, charTyped: Char,
                               nextHandler: com.intellij.openapi.editor.actionSystem.TypedActionHandler,
                               editor: com.intellij.openapi.editor.Editor,
                               dataContext: com.intellij.openapi.actionSystem.DataContext): com.jetbrains.rd.ide.model.RdPatch =
      engine.recordChanges("Type '$charTyped'") { nextHandler.execute(editor, charTyped, dataContext) }
  }

  /**
   * Types [charTyped] in [editor] as the host's raw handler does while the patch engine is on: the session's factory types
   * it with [nextHandler] and makes its request, which goes to the backend with its patch; false (nothing done) while the
   * patch engine is off, the editor is not one of its, or a patch is being recorded (the key is then part of that patch).
   */
  fun execute(editor: com.intellij.openapi.editor.Editor, charTyped: Char, dataContext: com.intellij.openapi.actionSystem.DataContext,
              nextHandler: com.intellij.openapi.editor.actionSystem.TypedActionHandler): Boolean {
    val session = editor.project?.let { it.getFrontendProjectSession().appSession }
    val editorId = editor.getUserData(com.jetbrains.rdclient.editors.FrontendTextControlHost.textControlKey)
    val factory = session?.getService(LocalTypeKeyRequestFactory::class.java)
    if (!com.jetbrains.rdclient.patches.isPatchEngineEnabled() || session == null || editorId == null || factory == null ||
        session.engine.hasActivePatch) return false
    kotlinx.coroutines.runBlocking { factory.createRequest(editor, editorId, charTyped, nextHandler, dataContext) }
      ?.let { com.jetbrains.rdclient.requests.FrontendAsyncRequestExecutor.getInstance(session).submitRequest(it) }
    return true
  }
}

/**
 * The handler of an editor action the backend also runs: while the patch engine is on, the session's request factory
 * runs the action on the front end and makes the request the backend gets; otherwise the wrapped handler runs alone.
 */
open class FrontendAsyncEditorActionHandler(
  val frontendId: String,
  val baseHandler: com.intellij.openapi.editor.actionSystem.EditorActionHandler,
  val backendDeclaredStrategy: com.jetbrains.rd.ide.model.ActionCallStrategyKind
) : com.intellij.openapi.editor.actionSystem.EditorActionHandler() {
  /** Makes the request of an editor action in a session (a session service). */
  interface CallEditorActionRequestFactory {
    fun createRequest(editor: com.intellij.openapi.editor.Editor, editorId: TextControlId, frontendActionId: String,
                      caret: com.intellij.openapi.editor.Caret?, executeFrontend: () -> Unit,
                      dataContext: com.intellij.openapi.actionSystem.DataContext): FrontendAsyncRequest?
  }

  override fun doExecute(editor: com.intellij.openapi.editor.Editor, caret: com.intellij.openapi.editor.Caret?, dataContext: com.intellij.openapi.actionSystem.DataContext) {
    val session = editor.project?.let { it.getFrontendProjectSession().appSession }
    val editorId = editor.getUserData(com.jetbrains.rdclient.editors.FrontendTextControlHost.textControlKey)
    val factory = session?.getService(CallEditorActionRequestFactory::class.java)
    if (!com.jetbrains.rdclient.patches.isPatchEngineEnabled() || session == null || editorId == null || factory == null) {
      return executeFrontend(editor, caret, dataContext, baseHandler, frontendId)
    }
    // where the action runs here: what the backend declared for it, unless a registered customizer says otherwise; a
    // backend-only action is left to the backend, a front-end-only one is run here with its changes sent as they are
    val strategy = FrontendEditorActionHandlerStrategyCustomizer.getStrategy(frontendId, editor, caret, dataContext, backendDeclaredStrategy)
    val onFrontend = strategy == com.jetbrains.rd.ide.model.ActionCallStrategyKind.FrontendOnly
    if (onFrontend) editor.putUserData(com.intellij.openapi.actionSystem.ActionPlaces.EXECUTE_EDITOR_ACTION_ON_FRONTEND, true)
    val request = try {
      if (strategy == com.jetbrains.rd.ide.model.ActionCallStrategyKind.BackendOnly) PhantomCallEditorActionRequest(frontendId, editorId, null)
      else factory.createRequest(editor, editorId, frontendId, caret, { executeFrontend(editor, caret, dataContext, baseHandler, frontendId) }, dataContext)
    }
    finally {
      if (onFrontend) editor.putUserData(com.intellij.openapi.actionSystem.ActionPlaces.EXECUTE_EDITOR_ACTION_ON_FRONTEND, null)
    } ?: return
    (request as? FrontendCallEditorActionRequest)?.executeFrontend = { executeFrontend(editor, caret, dataContext, baseHandler, frontendId) }
    com.jetbrains.rdclient.requests.FrontendAsyncRequestExecutor.getInstance(session).submitRequest(request)
  }

  /** Runs the action on the front end with [baseHandler]. */
  open fun executeFrontend(editor: com.intellij.openapi.editor.Editor, caret: com.intellij.openapi.editor.Caret?,
                           dataContext: com.intellij.openapi.actionSystem.DataContext,
                           baseHandler: com.intellij.openapi.editor.actionSystem.EditorActionHandler, frontendActionId: String) {
    baseHandler.execute(editor, caret, dataContext)
  }
}
