/*
 * Intercepts IntelliJ action updates, group expansion and input-event update sessions, sending
 * them through a delegate whose backend-ready check needs both the Rider action backend flag and,
 * for a real project, a loaded solution. For keyboard input sessions under the local client with
 * the registry flag on, backend actions are wrapped as RiderBackendInDisguiseAction placeholders.
 * The promoter then collapses the placeholders, and every action after the first one, into one
 * RiderBackendCompositeAction with the AWT event post-processor appended. The composite's update
 * records each action's frontend enabled state and call policy, and actionPerformed stores them in
 * the data context before calling one backend action under a composite id.
 */
package com.jetbrains.rider.actions

import com.intellij.codeWithMe.ClientId
import com.intellij.ide.DataManager
import com.intellij.ide.IdeEventQueue
import com.intellij.internal.statistic.collectors.fus.actions.persistence.ActionIdProvider
import com.intellij.openapi.actionSystem.ActionGroup
import com.intellij.openapi.actionSystem.ActionManager
import com.intellij.openapi.actionSystem.ActionPromoter
import com.intellij.openapi.actionSystem.ActionUiKind
import com.intellij.openapi.actionSystem.ActionUpdateThread
import com.intellij.openapi.actionSystem.ActionUpdaterInterceptor
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.AnActionResult
import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.actionSystem.PlatformDataKeys
import com.intellij.openapi.actionSystem.impl.PresentationFactory
import com.intellij.openapi.actionSystem.impl.SuspendingUpdateSession
import com.intellij.openapi.actionSystem.impl.rearrangeByPromoters
import com.intellij.openapi.actionSystem.remoting.ActionRemoteBehaviorSpecification
import com.intellij.openapi.client.ClientAppSession
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.diagnostic.thisLogger
import com.intellij.openapi.diagnostic.trace
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.registry.Registry
import com.intellij.terminal.JBTerminalPanel
import com.jetbrains.rd.actions.CompositeActionId
import com.jetbrains.rd.ide.model.ActionCallPolicyBase
import com.jetbrains.rd.ide.model.BackendCallPolicy
import com.jetbrains.rd.ide.model.BackendFirstCallPolicy
import com.jetbrains.rd.ide.model.FrontendCallPolicy
import com.jetbrains.rd.ide.model.asyncActionsModel
import com.jetbrains.rd.ide.model.riderAsyncActionModel
import com.jetbrains.rd.ui.ComponentIdProviders
import com.jetbrains.rdclient.actions.ActionCallStrategy
import com.jetbrains.rdclient.actions.base.BackendActionTrait
import com.jetbrains.rdclient.actions.base.BackendDelegatingAction
import com.jetbrains.rdclient.actions.base.BackendDelegatingEditorAction
import com.jetbrains.rdclient.actions.base.backendActionPerformed
import com.jetbrains.rdclient.client.getProtocol
import com.jetbrains.rdclient.services.RdActionsSupport
import com.jetbrains.rider.actions.patchSynchronizationEngine.RiderAsyncActionData
import com.jetbrains.rider.actions.patchSynchronizationEngine.RiderAsyncActionTimestampModelProvider
import com.jetbrains.rider.projectView.SolutionLifecycleHost
import com.jetbrains.rider.protocol.DelegatingActionCookie

class RiderActionUpdateInterceptor : ActionUpdaterInterceptor {
  /**
   * The delegate keeps its default behaviour except for the readiness check.
   */
  private val interceptor = object : ActionUpdaterInterceptorDelegate() {
    override fun isBackendReady(session: ClientAppSession?, project: Project): Boolean =
      isRiderBackendReady(session, project)
  }

  override suspend fun updateAction(
    action: AnAction,
    event: AnActionEvent,
    original: suspend () -> AnActionResult
  ): AnActionResult? {
    return interceptor.updateAction(action, event, original)
  }

  override suspend fun getGroupChildren(
    group: ActionGroup,
    event: AnActionEvent,
    original: suspend () -> List<AnAction>
  ): List<AnAction>? {
    // Only backend groups and groups marked with REMOTE_UPDATE_KEY go through the delegating interceptor,
    // all other groups are expanded the usual way.
    if (group is BackendActionTrait || group.templatePresentation.getClientProperty(REMOTE_UPDATE_KEY) == true) {
      return interceptor.getGroupChildren(group, event, original)
    }
    return original()
  }

  override suspend fun expandActionGroup(
    group: ActionGroup,
    context: DataContext,
    place: String,
    uiKind: ActionUiKind,
    presentationFactory: PresentationFactory,
    updateSession: SuspendingUpdateSession,
    original: suspend () -> List<AnAction>
  ): List<AnAction>? {
    return interceptor.expandActionGroup(group, context, place, uiKind, presentationFactory, updateSession, original)
  }

  override suspend fun <R> runUpdateSessionForInputEvent(actions: List<AnAction>,
                                                         context: DataContext,
                                                         place: String,
                                                         updateSession: SuspendingUpdateSession,
                                                         original: suspend (List<AnAction>) -> R?): R? {
    // Stays equal to actions unless delegation applies, in which case only BackendActionTrait
    // entries are replaced by placeholders.
    var actionList = actions
    if (isAsyncDelegationEnabled() && shouldDelegateActions(actions, context)) {
      actionList = actions.map {
        if (it is BackendActionTrait) RiderBackendInDisguiseAction(it)
        else it
      }
    }

    // Wrapping only touches BackendActionTrait entries, so when there are none the list is
    // unchanged and only the promoters are applied, bypassing the delegate.
    if(isAsyncDelegationEnabled() && actions.none { it is BackendActionTrait } ) {
      // no backend actions: only apply the promoters and run the original update
      return original(rearrangeByPromoters(actions, context))
    }

    return interceptor.runUpdateSessionForInputEvent(actionList, context, place, updateSession, original)
  }

  private fun isAsyncDelegationEnabled(): Boolean {
    // Both the local client id and the registry flag are needed; for remote clients delegation
    // stays off.
    return ClientId.isCurrentlyUnderLocalId && Registry.`is`("rdct.new.async.actions.delegation")
  }

  private fun shouldDelegateActions(actions: List<AnAction>, context: DataContext): Boolean {
    // Delegation is considered for several actions, or for a single action only when it is a
    // BackendDelegatingEditorAction; an empty list or one plain backend action yields false.
    if (actions.isNotEmpty() && (actions.size != 1 || actions[0] is BackendDelegatingEditorAction)) {
      val hasComponentId = ComponentIdProviders.createComponentId(context) != null
      val shortcutsReady = areShortcutsReady(actions)
      // All three conditions must hold: the context yields a component id, every action owns the
      // pressed shortcut, and the context component is not a terminal panel.
      val readyToDelegate = hasComponentId && shortcutsReady && !isTerminalContext(context)
      if (!readyToDelegate && DelegatingActionCookie.isForcedDelegated) {
        logger.warn("Delegating on backend even we are not ready. isForcedDelegated = true")
      }
      // The forced-delegation cookie overrides a failed readiness check, with a warning.
      return readyToDelegate || DelegatingActionCookie.isForcedDelegated
    }
    return false
  }

  private fun areShortcutsReady(actions: List<AnAction>): Boolean {
    // With no shortcut in the key dispatcher context there is nothing to check, so this counts as
    // ready.
    val keyEvent = IdeEventQueue.getInstance().keyEventDispatcher.context.shortcut ?: return true

    // Example: for Ctrl+D, if one of two candidates has no Ctrl+D in its shortcut set this is
    // false and no delegation happens.
    val allShortcutsAreReady = actions.all { it.shortcutSet.shortcuts.contains(keyEvent) }
    if (logger.isTraceEnabled && !allShortcutsAreReady) {
      logger.trace { "allShortcutsAreReady = false, because of ${actions.filter { !it.shortcutSet.shortcuts.contains(keyEvent) }.map { it.templateText }}" }
    }
    return allShortcutsAreReady
  }

  private fun isTerminalContext(context: DataContext) = context.getData(PlatformDataKeys.CONTEXT_COMPONENT) is JBTerminalPanel

  override fun treatDefaultActionGroupAsDynamic(): Boolean = true

  private fun isRiderBackendReady(session: ClientAppSession?, project: Project): Boolean {
    // A null session or missing model counts as not ready.
    val riderAsyncActionModel = session?.getProtocol()?.asyncActionsModel?.riderAsyncActionModel ?: return false
    // An unset flag (valueOrNull is null) counts as not ready.
    val myActionBackendReady = riderAsyncActionModel.actionBackendReady.valueOrNull == true

    // The default project has no solution, so only the action backend flag is checked there.
    return if (project.isDefault) myActionBackendReady
    else SolutionLifecycleHost.getInstance(project).isBackendLoaded.value && myActionBackendReady
  }

  /**
   * A placeholder declared frontend-only for remote behaviour; it never runs, and the promoter
   * unwraps realAction from it.
   */
  private class RiderBackendInDisguiseAction(val realAction: AnAction) : AnAction(), ActionRemoteBehaviorSpecification.Frontend {
    override fun actionPerformed(e: AnActionEvent) {
      // do nothing, will perform real action eventually
    }
  }

  internal data class RiderActionData(val action: AnAction, val backendActionId: String, val delegatingType:ActionCallPolicyBase)

  internal class RiderBackendCompositeAction(private val actionsData: List<RiderActionData>) : AnAction(), ActionIdProvider {

    private class BackendActionData(val isFrontendEnabled: Boolean, val backendActionId: String, val delegatingType:ActionCallPolicyBase)
    /**
     * Null until update has run; actionPerformed logs an error and does nothing in that case.
     */
    private var backendActionsData:List<BackendActionData>? = null

    override fun getId(): String {
      return "RiderFallbackBackendAction"
    }

    override fun update(e: AnActionEvent) {
      // Rebuilt on every update; the composite itself is always enabled and each action's frontend
      // state is passed to the backend instead.
      backendActionsData = actionsData.map { BackendActionData(it.isFrontendEnabled(e), it.backendActionId, it.delegatingType) }
      e.presentation.isEnabled = true
    }

    override fun getActionUpdateThread(): ActionUpdateThread {
      return ActionUpdateThread.BGT
    }

    private fun RiderActionData.isFrontendEnabled(e:AnActionEvent):Boolean {
      // FrontendCallPolicy reads the action's presentation from the update session;
      // BackendFirstCallPolicy reads the frontend counterpart's, false when it has none, and logs
      // an error and reports true when the action is not a BackendDelegatingAction; every other
      // policy, including BackendCallPolicy, gives false.
      return when (this.delegatingType) {
        is FrontendCallPolicy -> {
          e.updateSession.presentation(this.action).isEnabled
        }
        is BackendFirstCallPolicy -> {
          if (this.action is BackendDelegatingAction)
          {
            e.updateSession.presentation(this.action.getFrontendAction() ?: return false).isEnabled
          }
          else {
            thisLogger().error("Action ${this.action} is BackendFirstCallPolicy but not BackendDelegatingAction. Actual : ${this.action::javaClass}")
            return true
          }
        }
        else -> false
      }
    }

    override fun actionPerformed(e: AnActionEvent) {
      val b = backendActionsData
      if (b == null) {
        thisLogger().error("backendActionsData is empty for $actionsData")
        return
      }
      // The backend ids keep list order, and the policy list and enabled array stored below use
      // the same index order.
      val actionIdBackend = CompositeActionId(b.map{it.backendActionId}).toStringActionId()
      val context = e.dataContext
      val componentId = ComponentIdProviders.createComponentId(context)
      val actionManager = DataManager.getInstance()

      // The same data is stored under separate keys and bundled in RiderAsyncActionData, so
      // consumers of either form see the same values.
      actionManager.saveInDataContext(e.dataContext, RiderAsyncActionDelegatingConstantProvider.KEY, b.map{it.delegatingType})
      actionManager.saveInDataContext(e.dataContext, RiderAsyncActionEnabledConstantProvider.KEY, b.map{it.isFrontendEnabled}.toBooleanArray())
      actionManager.saveInDataContext(e.dataContext, RiderAsyncActionComponentConstantProvider.KEY, componentId)
      actionManager.saveInDataContext(e.dataContext,
                                      RiderAsyncActionTimestampModelProvider.Companion.KEY,
                                      RiderAsyncActionData(b.map{it.delegatingType},b.map{it.isFrontendEnabled}.toBooleanArray(), componentId))
      backendActionPerformed(actionIdBackend, e)
    }
  }

  class RiderUpdateSessionForInputEventActionsPromoter : ActionPromoter {
    override fun promote(actions: List<AnAction>, context: DataContext): List<AnAction>? {
      // Null keeps the list unchanged; without placeholders there is nothing to regroup.
      if (actions.none { it is RiderBackendInDisguiseAction })
        return null // no changes at all, process usual way

      // A composite means the list was already regrouped, so it is left alone.
      if (actions.any { it is RiderBackendCompositeAction })
        return null // do nothing, avoid recursive processing


      val ownActions = mutableListOf<AnAction>()
      val backendActions = mutableListOf<AnAction>()

      // Example: [A, disguised B, C] gives ownActions [A] and backendActions [B, C], and the
      // post-processor is then appended.
      actions.forEach {
        if (it is RiderBackendInDisguiseAction) {
          backendActions.add(it.realAction)
        }
        else if (backendActions.isNotEmpty()) {
          // after the first backend action all the rest go to the backend as well
          backendActions.add(it)
        } else {
          // A post-processor ahead of any backend action is dropped with a warning instead of
          // being kept as a frontend action.
          if( it is RiderAWTEventPostResponseProcessorAction) { // should not be here
            logger.warn("${RiderAWTEventPostResponseProcessorAction::class.qualifiedName} isn't supposed to be here. It should be dynamically added later.")
          } else {
            ownActions.add(it)
          }
        }
      }

      // The post-processor is added only when there is a backend action, and always last.
      if (backendActions.isNotEmpty()) {
        backendActions.add(RiderAWTEventPostResponseProcessorAction())
      }

      val processedBackendActions = backendActions.toRiderActionData(context)

      // Frontend-only actions stay in front and the composite follows; if every backend action
      // lacks a registered id the composite holds only the post-processor.
      return ownActions + RiderBackendCompositeAction(processedBackendActions)
    }

    override fun suppress(actions: List<AnAction>, context: DataContext): List<AnAction> {
      // Placeholders and post-processors are suppressed, so they never take part in the normal
      // action handling.
      return actions.filter { it is RiderBackendInDisguiseAction ||  it is RiderAWTEventPostResponseProcessorAction}
    }

    private fun List<AnAction>.toRiderActionData(context: DataContext): List<RiderActionData> {
      return mapNotNull {
        if (it is RiderAWTEventPostResponseProcessorAction) {
          // The same id that executeLocalAction maps back to a new post-processor instance on the
          // frontend.
          val id = "RiderProcessAWTEvents"
          RiderActionData(it, id, FrontendCallPolicy(id))
        }
        else {
          // Actions with no registered id are dropped from the composite.
          val id = ActionManager.getInstance().getId(it) ?: return@mapNotNull null
          val backendId = RdActionsSupport.getInstance().getBackendActionId(id)
          val strategy = BackendDelegatingAction.getStrategy(id, context)

          // Only BackendActionTrait actions can get backend policies: BackendFirst and BackendOnly
          // map to their policies and any other strategy is treated as local; all other actions
          // use FrontendCallPolicy.
          val policy = when (it) {
            is BackendActionTrait -> {
              when (strategy) {
                ActionCallStrategy.BackendFirst -> BackendFirstCallPolicy(id)
                ActionCallStrategy.BackendOnly -> BackendCallPolicy(id)
                else -> FrontendCallPolicy(id) // treat it as LocalOnly
              }
            }

            else -> FrontendCallPolicy(id)
          }

          // The backend action id is used even for frontend-policy entries, while the policy keeps
          // the frontend id.
          RiderActionData(it, backendId, policy)
        }
      }
    }
  }
}
