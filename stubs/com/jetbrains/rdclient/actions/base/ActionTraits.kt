// Stand-in for the host client's traits of actions the backend also knows: the front end's own part of an action's
// update, the caret check of editor actions, and running an action on the backend.
package com.jetbrains.rdclient.actions.base

import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.CommonDataKeys
import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.actionSystem.Presentation
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.editor.Caret
import com.intellij.openapi.editor.Editor
import com.jetbrains.rdclient.client.getFrontendProjectSession
import java.awt.event.InputEvent

/** The front end's part of an action's update. */
interface FrontendActionUpdateTrait {
  /** Whether the front end lets the action run in [dataContext]: by default, when there is a project (whose backend runs it). */
  fun frontendUpdate(frontendActionId: String, dataContext: DataContext, presentation: Presentation?, place: String, inputEvent: InputEvent? = null): Boolean =
    CommonDataKeys.PROJECT.getData(dataContext) != null
}

/** The front end's part of an editor action's update. */
interface FrontendEditorActionUpdateTrait : FrontendActionUpdateTrait {
  /** Whether the backend may run the action at [caret] of [editor]: by default, when the editor is a project's. */
  fun backendIsEnabledForCaret(editor: Editor, caret: Caret?, dataContext: DataContext): Boolean = editor.project != null && !editor.isDisposed
}

/** Marks an action the backend runs. */
interface BackendActionTrait

/** An action whose work the backend does under [backendActionId]. */
open class BackendDelegatingAction(backendActionId: String) : BackendAction(backendActionId), BackendActionTrait {
  /** One a descriptor registers: the backend runs it under the id it is registered with. */
  constructor() : this("")

  /** The front end's own action of the same id, run when the front end takes the action; null when there is none. */
  open fun getFrontendAction(): com.intellij.openapi.actionSystem.AnAction? = null

  /** Enabled in a project, whose backend runs it; one the project marks as updated by the backend, as the backend's update in the event's context says. */
  override fun update(e: AnActionEvent) {
    val project = CommonDataKeys.PROJECT.getData(e.dataContext)
    var enabled = project != null
    if (project != null && templatePresentation.getClientProperty(com.jetbrains.rider.actions.REMOTE_UPDATE_KEY) == true) {
      val id = com.intellij.openapi.actionSystem.ActionManager.getInstance().getId(this) ?: backendActionId
      com.intellij.openapi.application.ApplicationManager.getApplication().invokeAndWait {
        enabled = com.jetbrains.rider.actions.RdClientActionPresentationUpdateHost.getInstance(project.getFrontendProjectSession().appSession).update(id, e)
      }
    }
    e.presentation.isEnabled = enabled
  }

  /**
   * Runs where the call strategy says, under the id the action is registered with: on the backend; on the backend when its
   * update enables the action there, else on the front end (the project's action host decides and runs this action again
   * with the choice in the context); or as the front end's own action.
   */
  override fun actionPerformed(e: AnActionEvent) {
    val id = com.intellij.openapi.actionSystem.ActionManager.getInstance().getId(this) ?: backendActionId
    val project = CommonDataKeys.PROJECT.getData(e.dataContext)
    when (getStrategy(id, e.dataContext)) {
      com.jetbrains.rdclient.actions.ActionCallStrategy.FrontendOnly -> getFrontendAction()?.actionPerformed(e)
        ?: Logger.getInstance(BackendActionTrait::class.java).info("$id has no front-end action to run")
      com.jetbrains.rdclient.actions.ActionCallStrategy.BackendFirst -> if (project != null)
        com.jetbrains.rider.actions.RdClientActionPresentationUpdateHost.getInstance(project.getFrontendProjectSession().appSession).executeBackendFirst(id, e)
      else -> backendActionPerformed(id, e)
    }
  }

  companion object {
    /** Where the action of [frontendActionId] runs in [dataContext]: as a caller put it there, else as the action call policy says. */
    @JvmStatic
    fun getStrategy(frontendActionId: String, dataContext: DataContext): com.jetbrains.rdclient.actions.ActionCallStrategy =
      com.intellij.ide.DataManager.getInstance().loadFromDataContext(dataContext, predefinedStrategyKey)
        ?: com.jetbrains.rdclient.actions.ActionCallPolicy.getInstance().getActionCallStrategy(dataContext, frontendActionId)

    /** Where a caller puts, in the data context, where the action is to run, so it is not worked out again. */
    @JvmField val predefinedStrategyKey = com.intellij.openapi.util.Key.create<com.jetbrains.rdclient.actions.ActionCallStrategy>("BackendDelegatingAction.predefinedStrategy")
  }
}

/** An editor action whose work the backend does. */
open class BackendDelegatingEditorAction(backendActionId: String) : BackendDelegatingAction(backendActionId)

/** A group of actions the backend declares, under its backend id. */
open class BackendActionGroup(val backendActionId: String) : com.intellij.openapi.actionSystem.DefaultActionGroup()

/**
 * Runs the action of [frontendActionId] on the backend of the event's project: hands it to the action host the plug-in
 * registers for the project's client session, which asks the backend to execute the action's backend id in the event's
 * data context and follows its handshake. Without a project there is no backend, and nothing is run.
 */
fun backendActionPerformed(frontendActionId: String, e: AnActionEvent) {
  val project = CommonDataKeys.PROJECT.getData(e.dataContext)
  if (project == null) {
    Logger.getInstance(BackendActionTrait::class.java).warn("Backend action $frontendActionId is not run: no project")
    return
  }
  com.jetbrains.rider.actions.RdClientActionPresentationUpdateHost.getInstance(project.getFrontendProjectSession().appSession).execute(frontendActionId, e)
}
