/*
 * Chooses, for a frontend action id and data context, whether the action runs only on the
 * frontend, only on the backend, or on the backend first. Without a frontend app session it stays
 * frontend-only; otherwise project-model entities in the context, then a PSI element looked up
 * under a read action, decide the strategy, with backend-only as the fallback.
 */
package com.jetbrains.rider.actions

import com.intellij.diff.tools.util.DiffDataKeys
import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.actionSystem.IdeActions
import com.intellij.openapi.util.Computable
import com.intellij.psi.PsiElement
import com.intellij.util.application
import com.jetbrains.rdclient.actions.ActionCallPolicy
import com.jetbrains.rdclient.actions.ActionCallStrategy
import com.jetbrains.rdclient.client.getFrontendAppSession
import com.jetbrains.rider.projectView.workspace.getProjectModelEntities

open class RiderActionCallPolicy : ActionCallPolicy() {

    override fun getActionCallStrategy(dataContext: DataContext, frontendActionId: String): ActionCallStrategy {
        val appSession = getFrontendAppSession(dataContext)
        if (appSession == null)
            return ActionCallStrategy.FrontendOnly

        if (frontendActionId == "ContextHelp" && dataContext.getData(DiffDataKeys.DIFF_CONTEXT) != null) {
            // in a diff context, context help is handled on the frontend only
            return ActionCallStrategy.FrontendOnly
        }

        // Selected project-model entities take precedence over any PSI element: quick
        // documentation and rename go backend-first, every other id goes backend-only.
        val riderEntities = dataContext.getProjectModelEntities(false)
        if (riderEntities.isNotEmpty()) {
            if (frontendActionId == IdeActions.ACTION_QUICK_JAVADOC)
                return ActionCallStrategy.BackendFirst
            if (frontendActionId == IdeActions.ACTION_RENAME)
                return ActionCallStrategy.BackendFirst
            return ActionCallStrategy.BackendOnly
        }

        // getElement is evaluated inside a read action; a non-null element hands the decision to
        // getCallStrategy with that element.
        val element = application.runReadAction(Computable<PsiElement?> { getElement(dataContext) })
        if (element != null)
            return getCallStrategy(element, frontendActionId)

        // With neither entities nor an element, find usages and rename still try the backend
        // first, and any other id goes backend-only.
        if (frontendActionId == IdeActions.ACTION_FIND_USAGES)
            return ActionCallStrategy.BackendFirst
        if (frontendActionId == IdeActions.ACTION_RENAME)
            return ActionCallStrategy.BackendFirst
        return ActionCallStrategy.BackendOnly
    }
}
