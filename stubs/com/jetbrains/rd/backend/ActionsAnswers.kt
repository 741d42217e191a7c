// Stand-in backend's side of running the actions the front end asks for: each request goes through the handshake (the
// backend says it is about to run the action, waits for the front end to be ready, tells it its part is done, then runs
// it and ends the request); while a refactoring session is open (Pull Members Up) another action waits for it to close,
// with the waiting tooltip, and is dropped when the front end cancels it or asks for another one. It updates the actions it
// runs (enabled where it can run them: its refactorings on a file with a type, or a method, at the caret) and declares its refactorings'
// group with their shortcuts.
package com.jetbrains.rd.backend

import com.intellij.openapi.actionSystem.CommonDataKeys
import com.jetbrains.rd.framework.IRdEndpoint
import com.jetbrains.rd.ide.model.ActionDescriptionActionGroup
import com.jetbrains.rd.ide.model.ActionDescriptionModel
import com.jetbrains.rd.ide.model.ActionExecuteRequest
import com.jetbrains.rd.ide.model.ActionUpdateRequest
import com.jetbrains.rd.ide.model.RdActionUpdateState
import com.jetbrains.rd.ide.model.riderActionGroupModel
import com.jetbrains.rd.ide.model.ActionExecuteSyncHandshake
import com.jetbrains.rd.ide.model.ActionWaitingTooltip
import com.jetbrains.rd.ide.model.actionsModel
import com.jetbrains.rd.ide.model.asyncActionsModel
import com.jetbrains.rd.ide.model.riderAsyncActionModel
import com.jetbrains.rd.util.lifetime.LifetimeDefinition
import com.jetbrains.rd.util.lifetime.isAlive
import java.io.File
import java.util.concurrent.ConcurrentHashMap

/** The front end's ids of the actions this backend runs and updates, with its own ids. */
private val actionIds = linkedMapOf("RenameElement" to "Rename", "DelegateMethods" to "Generate.Delegating", "CopyElement" to "CopyType",
  "ExtractDelegate" to "ExtractClass", "ReformatCode" to "RiderReformatCode", "MembersPullUp" to "PullUp", "ChangeSignature" to "ChangeSignature",
  "ShowSettingsAndFindUsages" to "FindUsagesAdvanced", "InspectCode" to "InspectCode", "ShowLayersDialog" to "ShowLayersDialog", "PickColor" to "PickColor", "AddReference" to "AddReference",
  "AddExistingItems" to "AddExistingItems", "AddExistingFileOrFolder" to "AddExistingFileOrFolder")
/** The refactorings, which work on the type at the caret, with their shortcuts. */
private val refactorings = linkedMapOf("Rename" to "Shift+F6", "ChangeSignature" to "Ctrl+F6", "PullUp" to "Ctrl+Shift+Alt+U", "CopyType" to "F5", "ExtractClass" to "")

/** The session an action waits for to close, by backend: its name while it is open. */
private val busyWith = ConcurrentHashMap<Backend, String>()
/** What goes on once the backend is no longer busy, by backend. */
private val waitingForFree = ConcurrentHashMap<Backend, MutableList<() -> Unit>>()

/** Tells that a session the next action has to wait for opened ([what] its name) or closed (null): the waiting actions go on once it closes. */
fun Backend.busy(what: String?) {
  if (what != null) return busyWith.set(this, what)
  busyWith.remove(this)
  waitingForFree.remove(this)?.forEach { it() }
}

/** Tells the front end it takes actions, which of its actions it updates and its refactorings' group; answers each update. */
fun Backend.bindActionUpdates() {
  val async = protocol.asyncActionsModel.riderAsyncActionModel
  // the front end's actions of its own that the backend updates (its refactorings it takes over only once a solution opens)
  async.backendUpdateActionIds.set(updatedActionIds)
  async.actionBackendReady.set(true)
  protocol.riderActionGroupModel.transferredActionGroups["RefactorThis"] =
    ActionDescriptionActionGroup("RefactorThis", refactorings.map { (id, shortcut) -> ActionDescriptionModel(id, id, shortcut) })
  @Suppress("UNCHECKED_CAST")
  (protocol.actionsModel.update as IRdEndpoint<ActionUpdateRequest, RdActionUpdateState?>).set { request -> update(request) }
}

private val updatedActionIds = listOf("ShowLayersDialog", "InspectCode", "PickColor", "AddReference", "AddExistingItems", "AddExistingFileOrFolder")

/** Tells the front end that, a solution open, the backend updates its refactorings too (the actions it has taken over by then). */
fun Backend.updateRefactorings() {
  protocol.asyncActionsModel.riderAsyncActionModel.backendUpdateActionIds.set(updatedActionIds + actionIds.filterValues { it in refactorings }.keys)
}

/**
 * Enabled where this backend can run the action: a known one, and a refactoring only on a file with a type at the caret,
 * Change Signature with a method there (Rename of a file of another language, and Copy, which copies a file that declares no type, on any file).
 */
private fun update(request: ActionUpdateRequest): RdActionUpdateState {
  if (request.backendActionId !in actionIds.values) return RdActionUpdateState.Invisible
  if (request.backendActionId !in refactorings) return RdActionUpdateState.Enabled
  fun context(key: String) = request.dataContext.firstOrNull { it.key == key }?.value
  val file = context(CommonDataKeys.VIRTUAL_FILE.name)?.let(::File)?.takeIf { it.isFile } ?: return RdActionUpdateState.Disabled
  if (request.backendActionId == "Rename" && file.extension != "cs" || request.backendActionId == "CopyType") return RdActionUpdateState.Enabled
  val offset = context("CaretOffset")?.toIntOrNull() ?: 0
  val at = if (request.backendActionId == "ChangeSignature") methodAt(file.readText(), offset) else typeAt(file.readText(), offset)
  return if (at != null) RdActionUpdateState.Enabled else RdActionUpdateState.Disabled
}

/** Runs each action the front end asks for with [run], after the handshake, once no session it has to wait for is open. */
fun Backend.bindActionExecution(run: (ActionExecuteRequest) -> Unit) {
  val model = protocol.actionsModel
  model.execute.advise(lifetime) { request ->
    if (request == null) return@advise
    // the request lives until the front end replaces or clears it
    val requestLifetime = lifetime.createNested()
    model.execute.change.advise(requestLifetime) {
      if (it != request) {
        log("${request.backendActionId} cancelled by the front end")
        requestLifetime.terminate()
      }
    }
    whenFree(request, requestLifetime) { handshake(request, requestLifetime, run) }
  }
}

private fun Backend.whenFree(request: ActionExecuteRequest, requestLifetime: LifetimeDefinition, then: () -> Unit) {
  val session = busyWith[this] ?: return then()
  log("${request.backendActionId} waits for $session to close")
  val tooltip = ActionWaitingTooltip(request.backendActionId)
  tooltip.isTerminated.advise(requestLifetime) {
    log("${request.backendActionId} cancelled while waiting")
    if (protocol.actionsModel.execute.value == request) protocol.actionsModel.execute.set(null)
  }
  protocol.asyncActionsModel.riderAsyncActionModel.actionWaitingTooltip.set(tooltip)
  waitingForFree.getOrPut(this) { mutableListOf() }.add {
    if (requestLifetime.lifetime.isAlive) protocol.scheduler.queue { then() }
  }
}

private fun Backend.handshake(request: ActionExecuteRequest, requestLifetime: LifetimeDefinition, run: (ActionExecuteRequest) -> Unit) {
  if (!requestLifetime.lifetime.isAlive) return
  val handshake = ActionExecuteSyncHandshake()
  handshake.result.advise(requestLifetime) {
    // the front end is ready: its part (none here) is done, the action runs, and the request ends
    handshake.backendResult.fire(Unit)
    request.handshake.set(null)
    requestLifetime.terminate()
    run(request)
    if (protocol.actionsModel.execute.value == request) protocol.actionsModel.execute.set(null)
  }
  request.handshake.set(handshake)
}
