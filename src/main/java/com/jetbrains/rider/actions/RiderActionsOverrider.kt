package com.jetbrains.rider.actions

import com.intellij.openapi.actionSystem.ActionManager
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.ShortcutSet
import com.intellij.openapi.actionSystem.ActionRuntimeRegistrar
import com.jetbrains.rdclient.actions.ActionsOverrider
import com.jetbrains.rdclient.actions.base.BackendDelegatingAction
import com.jetbrains.rdclient.actions.replaceActionCopyPresentation
import com.jetbrains.rider.actions.base.RiderAnAction
import com.jetbrains.rider.services.RiderDefaultBackend

class RiderActionsOverrider : ActionsOverrider() {

  /**
   * This map is checked before ActionManager, so an entry here wins over any mapped or same-named
   * registered action.
   */
  val riderActions = mutableMapOf<String, RiderAnAction>()

  fun getShortcutsByReSharperId(resharperId: String): ShortcutSet? =
    getActionByReSharperId(resharperId)?.shortcutSet

  fun getActionByReSharperId(resharperId: String): AnAction? {
    riderActions[resharperId]?.let { return it }
    val idsTuner = ActionManager.getInstance()
    val ideaId = RiderDefaultBackend.resharperToIdeaActionsMap[resharperId]
    return if (ideaId != null) {
      idsTuner.getAction(ideaId)
    }
    else {
      idsTuner.getAction(resharperId)
    }
  }

  override fun replacePresentation(delegatedActionId: String,
                                   newAction: BackendDelegatingAction,
                                   actionRegistrar: ActionRuntimeRegistrar) {
    replaceActionCopyPresentation(delegatedActionId, newAction, actionRegistrar, true)
  }

  companion object {
    /**
     * The cast throws if the registered overrider is not an instance of this class.
     */
    val instance: RiderActionsOverrider
      get() = getInstance() as RiderActionsOverrider
  }
}
