/*
 * Maps action ids between frontend and backend. A backend id is taken first from a fixed mapping
 * table, then from the backendActionId of a registered action of one of three known kinds. A
 * frontend id is the registered id of the action the overrider holds for a backend id, or else the
 * backend id itself.
 */
package com.jetbrains.rider.services

import com.intellij.openapi.actionSystem.ActionManager
import com.jetbrains.rdclient.actions.base.BackendActionGroup
import com.jetbrains.rdclient.actions.base.BackendDelegatingAction
import com.jetbrains.rdclient.services.RdActionsSupport
import com.jetbrains.rider.actions.RiderActionsOverrider
import com.jetbrains.rider.actions.base.RiderAnAction

class RiderRdActionsSupport : RdActionsSupport() {

    override fun getBackendActionIdOrNull(frontendActionId: String): String? {
        val mappedActionId = RiderDefaultBackend.ideaToResharperActionsMap[frontendActionId]
        if (mappedActionId != null)
            return mappedActionId

        // When no action is registered under this id, getAction yields null, none of the type
        // checks match and the method returns null.
        val action = ActionManager.getInstance().getAction(frontendActionId)
        if (action is RiderAnAction) {
            return action.backendActionId
        }
        if (action is BackendDelegatingAction)
            return action.backendActionId

        if (action is BackendActionGroup)
            return action.backendActionId

        return null
    }

    /**
     * Throws when the overrider has an action for the backend id that is not registered with the
     * action manager; with no such action, the backend id is returned unchanged.
     */
    override fun getFrontendActionId(backendActionId: String): String
        = RiderActionsOverrider.instance.getActionByReSharperId(backendActionId)?.let {
            ActionManager.getInstance().getId(it) ?: throw IllegalStateException("Action: '$backendActionId' not registered")
        } ?: backendActionId
}
