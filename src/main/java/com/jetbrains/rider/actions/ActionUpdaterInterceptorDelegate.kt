package com.jetbrains.rider.actions

import com.intellij.openapi.actionSystem.ActionGroup
import com.intellij.openapi.actionSystem.ActionUiKind
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.AnActionResult
import com.intellij.openapi.actionSystem.CommonDataKeys
import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.actionSystem.impl.PresentationFactory
import com.intellij.openapi.actionSystem.impl.SuspendingUpdateSession
import com.intellij.openapi.client.ClientAppSession
import com.intellij.openapi.client.ClientKind
import com.intellij.openapi.client.ClientProjectSessionsManager
import com.intellij.openapi.project.Project
import com.jetbrains.rdclient.actions.base.BackendActionTrait

/**
 * The platform's updates with the backend's actions held back while the backend cannot take them: such an action is
 * disabled, such a group has no children, and an input event leaves them out.
 */
abstract class ActionUpdaterInterceptorDelegate {
  abstract fun isBackendReady(session: ClientAppSession?, project: Project): Boolean

  /** Whether the backend of the context's project (its front-end session's) can take its actions now; without a project there is none to wait for. */
  private fun isReady(context: DataContext): Boolean {
    val project = context.getData(CommonDataKeys.PROJECT) ?: return true
    val session = ClientProjectSessionsManager.getInstance(project).getSessions(ClientKind.FRONTEND).firstOrNull()?.appSession
    return isBackendReady(session, project)
  }

  suspend fun updateAction(action: AnAction, event: AnActionEvent, original: suspend () -> AnActionResult): AnActionResult? {
    if (action is BackendActionTrait && !isReady(event.dataContext)) {
      event.presentation.isEnabled = false
      return AnActionResult.IGNORED
    }
    return original()
  }

  suspend fun getGroupChildren(group: ActionGroup, event: AnActionEvent, original: suspend () -> List<AnAction>): List<AnAction>? =
    if (isReady(event.dataContext)) original() else emptyList()

  suspend fun expandActionGroup(group: ActionGroup, context: DataContext, place: String, uiKind: ActionUiKind,
                                presentationFactory: PresentationFactory, updateSession: SuspendingUpdateSession,
                                original: suspend () -> List<AnAction>): List<AnAction>? =
    if (group is BackendActionTrait && !isReady(context)) emptyList() else original()

  suspend fun <R> runUpdateSessionForInputEvent(actions: List<AnAction>, context: DataContext, place: String,
                                                updateSession: SuspendingUpdateSession,
                                                original: suspend (List<AnAction>) -> R?): R? =
    original(if (isReady(context)) actions else actions.filter { it !is BackendActionTrait })
}
