/*
 * Gates action presentation updates on the solution backend being loaded, and builds execution
 * sessions that prepare backend requirements while a cancellable "getting ready" hint is shown. A
 * callback registered through withAfterExecutionAfterSpecificAction is chained onto the terminate
 * callback of any session created during that call. While a session runs, the backend can ask the
 * frontend to run local actions through the executeAction signal, and these are performed on the
 * UI thread, optionally with a forced call strategy. The requirement lifetime ends when the
 * backend's handshake result arrives, which closes the hint and its watchers; a UI context change
 * or an Esc cancel ends the whole execution.
 */
package com.jetbrains.rider.actions

import com.intellij.ide.DataManager
import com.intellij.openapi.actionSystem.ActionManager
import com.intellij.openapi.actionSystem.ActionUiKind
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.actionSystem.PlatformDataKeys
import com.intellij.openapi.actionSystem.Presentation
import com.intellij.openapi.actionSystem.ex.ActionUtil
import com.intellij.openapi.client.ClientAppSession
import com.intellij.openapi.client.ClientSessionsUtil
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.project.Project
import com.intellij.util.application
import com.jetbrains.rd.ide.model.ActionExecuteSyncHandshake
import com.jetbrains.rd.ide.model.ActionExecutionRequest
import com.jetbrains.rd.ide.model.ActionExecutionStrategy
import com.jetbrains.rd.ide.model.actionsModel
import com.jetbrains.rd.ui.ComponentIdProviders
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.lifetime.LifetimeDefinition
import com.jetbrains.rdclient.actions.ActionCallStrategy
import com.jetbrains.rdclient.actions.base.BackendDelegatingAction
import com.jetbrains.rdclient.actions.cwm.InputEventDataModel
import com.jetbrains.rdclient.actions.patchHandlers.copy
import com.jetbrains.rdclient.client.getFrontendProjectSession
import com.jetbrains.rdclient.client.getProtocol
import com.jetbrains.rdclient.services.IdeBackend
import com.jetbrains.rdclient.services.uiContext.UiContextManager
import com.jetbrains.rider.editors.LastFocusedEditorSuppressor
import com.jetbrains.rider.editors.RiderBackendInteractionHelper
import com.jetbrains.rider.projectView.SolutionLifecycleHost
import com.jetbrains.rider.services.RiderDefaultBackend
import com.jetbrains.rider.settings.RdClientDotnetBundle
import com.jetbrains.rider.util.idea.getEditor
import com.jetbrains.rider.utils.BackendPerformanceWatcher
import com.jetbrains.rider.utils.withBackendPerformanceWatcher
import java.awt.Component

class RiderActionPresentationUpdateHost(session: ClientAppSession) : RdClientActionPresentationUpdateHost(session) {
  /**
   * Returns false without a project or while the solution backend is not loaded, so the base
   * update runs only once the backend can answer.
   */
  override fun update(frontendActionId: String, e: AnActionEvent): Boolean {
    val project = e.project ?: return false
    val isBackendLoaded = SolutionLifecycleHost.getInstance(project).isBackendLoaded.value
    if (!isBackendLoaded) {
      return false
    }
    return super.update(frontendActionId, e)
  }

  /**
   * Keyed by frontend action id; an entry exists only while withAfterExecutionAfterSpecificAction
   * is running its action.
   */
  private val onAfterExecuteActionMap = mutableMapOf<String, () -> Unit>()

  override fun createActionExecutionSession(
    session: ClientAppSession,
    frontendActionId: String,
    dataContext: DataContext,
    actionPlace: String,
    inputEventModel: InputEventDataModel?,
    intelliJActionPartDelegate: (Lifetime) -> Unit,
    onSessionTerminate: (() -> Unit)?
  ): ActionExecutionSession {
    // The callback is looked up here, when the session is created, so a session created after the
    // registration has been removed gets the unwrapped callback.
    val wrappedOnSessionTerminate =
      wrapWithAfterExecution(frontendActionId, onSessionTerminate)
    return RiderActionExecuteSession(session, frontendActionId, dataContext, actionPlace, inputEventModel, intelliJActionPartDelegate, wrappedOnSessionTerminate)
  }

  private fun wrapWithAfterExecution(
    actionId: String,
    action: (() -> Unit)?
  ): (() -> Unit)? {
    // With no registered callback the original is returned unchanged, even if it is null;
    // otherwise the returned lambda runs the original first (if any) and then the registered
    // callback, which was captured here and so still runs after its map entry is gone.
    val afterExecute = onAfterExecuteActionMap[actionId] ?: return action
    return {
      fun chainAfterExecution(action: (() -> Unit)?, relevantActionAfterExecute: () -> Unit) {
        action?.invoke()
        relevantActionAfterExecute()
      }

      chainAfterExecution(action, afterExecute)
    }
  }

  /**
   * The registration lasts only while action() runs and is removed in finally even if action()
   * throws. A nested call with the same id overwrites the outer entry and then removes it, so the
   * rest of the outer action runs with no callback.
   */
  fun withAfterExecutionAfterSpecificAction(actionId: String, action: () -> Unit, onAfterExecute: () -> Unit) {
    try {
      onAfterExecuteActionMap[actionId] = onAfterExecute
      action()
    }
    finally {
      onAfterExecuteActionMap.remove(actionId)
    }
  }

  protected inner class RiderActionExecuteSession(
    session: ClientAppSession,
    frontendActionId: String,
    dataContext: DataContext,
    actionPlace: String,
    inputEventModel: InputEventDataModel?,
    intelliJActionPartDelegate: (Lifetime) -> Unit,
    onSessionTerminate: (() -> Unit)?
  ) : ActionExecutionSession(session, frontendActionId, dataContext, actionPlace, inputEventModel, intelliJActionPartDelegate, onSessionTerminate) {
    /**
     * Assigned in beforePrepareRequirements and read in afterPrepareRequirements, so the base
     * class must call them in that order or the read throws.
     */
    private lateinit var actionRequirementLifetimeDef: LifetimeDefinition

    override fun beforePrepareRequirements(topLevelExecutionLifetime: Lifetime) {
      val action = ActionManager.getInstance().getAction(frontendId)

      // Captured now so local actions requested later by the backend can run against the component
      // the action started from.
      val contextComponent = dataContext.getData(PlatformDataKeys.CONTEXT_COMPONENT)
      // singleOrNull gives null when there are zero or several project sessions, so the
      // suppression release and the per-project watchers below are then skipped.
      val projectSession = session.projectSessions.singleOrNull()
      projectSession?.let {
        LastFocusedEditorSuppressor.getInstance(it).forceReleaseSuppressionForLastFocusedEditor(
          "Release all frontend changes before executing the action")
      }

      // Nested in the top-level lifetime: it ends when the whole execution ends or, earlier, when
      // the handshake result arrives.
      actionRequirementLifetimeDef = topLevelExecutionLifetime.createNested()
      val actionRequirementLifetime = actionRequirementLifetimeDef.lifetime

      // Uses the action's template text in the hint when there is one; with no action or no text
      // the default message is used.
      val longRequirementString = action?.templatePresentation?.text?.let {
        RdClientDotnetBundle.message("hint.text.getting.action.ready.press.esc.to.cancel", it) ?:
        RdClientDotnetBundle.message("hint.text.getting.action.ready.press.esc.to.cancel.default")
      } ?: RdClientDotnetBundle.message("hint.text.getting.action.ready.press.esc.to.cancel.default")

      // The hint lives only as long as the requirement lifetime; its cancel callback terminates
      // the host's current execution lifetime, not just the requirements.
      InterruptibleBackendActionHost.getInstance(session).showLongExecutionTooltip(
        actionRequirementLifetime,
        getEditor(dataContext),
        longRequirementString
      ) {
        this@RiderActionPresentationUpdateHost.actionExecutionLifetimes.terminateCurrent()
      }

      projectSession?.let { projectSession ->
        val project = projectSession.project
        val ideBackend = IdeBackend.getInstance(project)
        if (ideBackend is RiderDefaultBackend) {
          BackendPerformanceWatcher.getInstance().withBackendPerformanceWatcher(project, actionRequirementLifetime, "actions",
                                                "action requirement (with id=`${ideBackend.getBackendActionId(frontendId)}`, see `backend.log` for requirement kind)")
        }
        // Any UI context change not in the ignored set while requirements are prepared terminates
        // the whole top-level execution.
        UiContextManager.getInstance(project).anyChangeExceptIgnoring.advise(actionRequirementLifetime) {
          topLevelExecutionLifetimeDef.terminate()
          LOG.debug ("Ui context was changed. Terminate the action session.")
        }
      }

      // Bound to the top-level lifetime, so the backend can still request local actions after
      // requirements are ready.
      session.getProtocol().actionsModel.executeAction.advise(topLevelExecutionLifetime) {
        executeLocalAction(it, contextComponent)
      }
    }

    private fun executeLocalAction(request: ActionExecutionRequest, contextComponent: Component?) {
      val actionId = request.actionId
      val actionManager = ActionManager.getInstance()
      // This id gets a fresh post-response processor instance instead of a registered action; the
      // interceptor's composite action sends the same id.
      val action = if (actionId == "RiderProcessAWTEvents") {
        RiderAWTEventPostResponseProcessorAction()
      }
      else {
        actionManager.getAction(actionId) ?: error("Cannot find local action $actionId")
      }
      // Prefers the captured context component and falls back to the component the request names
      // by controlId; throws if neither exists.
      val component = contextComponent ?:
                      ComponentIdProviders.tryGetComponentById(request.controlId, ClientSessionsUtil.getCurrentSession(application)) ?:
                      error("No component for local action $actionId")
      // Action and component are resolved on the calling thread, while the action itself is
      // performed later on the UI thread.
      application.invokeLater {
        performLocalAction(component, this, action, request)
      }
    }

    private fun performLocalAction(component: Component, session: RiderActionExecuteSession, action: AnAction, request: ActionExecutionRequest) {
      val context = DataManager.getInstance().getDataContext(component)
      // The recorded input event, when present, is copied onto the resolved component; otherwise
      // the event has no AWT input event.
      val awtEvent = session.inputEventModel?.let { copy(it, component) }
      val actionEvent = AnActionEvent.createEvent(action, context, Presentation(), session.actionPlace, ActionUiKind.NONE, awtEvent)
      // A null strategy forces nothing, so the action picks its own strategy; Frontend and Backend
      // map to the "only" strategies.
      val callStrategy = when (request.strategy) {
        null -> null
        ActionExecutionStrategy.Frontend -> ActionCallStrategy.FrontendOnly
        ActionExecutionStrategy.Backend -> ActionCallStrategy.BackendOnly
      }
      if (callStrategy != null) {
        DataManager.getInstance().saveInDataContext(context, BackendDelegatingAction.predefinedStrategyKey, callStrategy)
      }
      ActionUtil.performAction(action, actionEvent)
    }

    override fun afterPrepareRequirements(handshakeLifetime: Lifetime,
                                          handshake: ActionExecuteSyncHandshake): Boolean {
      // If the frontend cannot sync from the backend because another synchronous activity is
      // running, the whole execution is terminated and false is returned.
      if (!RiderBackendInteractionHelper.getInstance(session).syncFromBackend(handshakeLifetime)) {
        if (LOG.isTraceEnabled) {
          LOG.trace("The action handshake is executing in the middle of another synchronous activity. Interrupt it.")
        }
        topLevelExecutionLifetimeDef.terminate()
        return false
      }

      // When the backend result arrives the requirement lifetime ends, which removes the hint,
      // stops the performance watcher and drops the UI context subscription.
      handshake.backendResult
        .advise(handshakeLifetime) {
          actionRequirementLifetimeDef.terminate()
        }

      return true
    }
  }

  companion object {
    fun getInstance(session: ClientAppSession): RiderActionPresentationUpdateHost {
      // The cast throws if the host registered for the session is not this subclass.
      return RdClientActionPresentationUpdateHost.getInstance(session) as RiderActionPresentationUpdateHost
    }

    @Deprecated("Use an overload with client app session")
    fun getInstance(project: Project): RiderActionPresentationUpdateHost {
      // Resolves the app session through the project's frontend project session.
      return RdClientActionPresentationUpdateHost.getInstance(project.getFrontendProjectSession().appSession) as RiderActionPresentationUpdateHost
    }

    private val LOG = Logger.getInstance(RiderActionPresentationUpdateHost::class.java)
  }
}
