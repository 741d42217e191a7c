/*
 * Editor action that opens the intention-actions popup through RiderShowIntentionActionsHandler.
 * It is enabled in modal contexts and for lookups, and because it is DumbAware it is available
 * without indexes. Its remote behavior is BackendThenFrontend.
 */
package com.jetbrains.rider.intentions.altEnter

import com.intellij.codeInsight.CodeInsightActionHandler
import com.intellij.codeInsight.actions.BaseCodeInsightAction
import com.intellij.codeInsight.hint.HintManagerImpl
import com.intellij.codeWithMe.ClientId
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.remoting.ActionRemoteBehavior
import com.intellij.openapi.actionSystem.remoting.ActionRemoteBehaviorSpecification
import com.intellij.openapi.project.DumbAware
import com.intellij.psi.util.PsiUtilBase
import com.intellij.util.application

open class RiderShowIntentionActionsAction : BaseCodeInsightAction(), HintManagerImpl.ActionToIgnore, DumbAware, ActionRemoteBehaviorSpecification {
    init {
        setEnabledInModalContext(true)
    }

    override fun isValidForLookup(): Boolean {
        return true
    }

    override fun actionPerformed(e: AnActionEvent) {
        val project = e.project ?: return
        // Quietly does nothing when there is no project, editor or PSI file for the event.
        val editor = getEditor(e.dataContext, project, false) ?: return
        val file = PsiUtilBase.getPsiFileInEditor(editor, project) ?: return

        // Runs the handler only when the editor component is on screen, in unit-test mode, or when
        // the current client id is not the local one.
        if (editor.contentComponent.isShowing || application.isUnitTestMode || !ClientId.isCurrentlyUnderLocalId) {
            getHandler(e.dataContext).invoke(project, editor, file)
        }
    }

    /**
     * A fresh handler is created on every call.
     */
    override fun getHandler(): CodeInsightActionHandler {
        return RiderShowIntentionActionsHandler()
    }

    override fun getBehavior(): ActionRemoteBehavior = ActionRemoteBehavior.BackendThenFrontend
}
