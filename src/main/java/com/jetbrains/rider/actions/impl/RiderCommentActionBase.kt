/*
 * Decides, for comment actions that can run on the backend, whether each invocation runs on the
 * frontend or the backend, and adjusts how the action is shown. `frontendUpdate` sets the
 * main-menu text, runs the base update, then enables and shows the action only when an editor is
 * present. `getActionCallStrategy` picks the backend only for a single caret in a protocol
 * language that is not forced to the frontend. `executeBackend` checks the caret count again and
 * hands several carets to the subclass's frontend action. Subclasses supply the menu text and that
 * frontend action.
 */
package com.jetbrains.rider.actions.impl

import com.intellij.codeInsight.actions.MultiCaretCodeInsightAction
import com.intellij.openapi.actionSystem.ActionPlaces
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.CommonDataKeys
import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.actionSystem.Presentation
import com.intellij.openapi.components.service
import com.intellij.openapi.util.NlsActions
import com.intellij.util.application
import com.jetbrains.rd.lang.ProtocolLanguageManager
import com.jetbrains.rdclient.actions.ActionCallStrategy
import com.jetbrains.rdclient.actions.base.BackendDelegatingActionCustomization
import com.jetbrains.rdclient.util.idea.language
import com.jetbrains.rider.editorActions.RiderTypingPolicy
import java.awt.event.InputEvent

abstract class RiderCommentActionBase : BackendDelegatingActionCustomization() {

    @NlsActions.ActionText
    abstract fun getMainMenuPresentationText(): String

    abstract fun getFrontendAction(): MultiCaretCodeInsightAction

    override fun frontendUpdate(
        frontendActionId: String,
        dataContext: DataContext,
        presentation: Presentation?,
        place: String,
        inputEvent: InputEvent?
    ): Boolean {
        // The text is replaced only in the main menu, and only when a presentation exists; other
        // places keep their own text.
        if (ActionPlaces.MAIN_MENU == place && presentation != null) {
            presentation.text = getMainMenuPresentationText()
        }
        // The base update runs first, but its enabled and visible values are overwritten just
        // below and its return value is ignored.
        super.frontendUpdate(frontendActionId, dataContext, presentation, place, inputEvent)
        // Editor presence alone decides the result: without an editor the action is both disabled
        // and hidden.
        val enableCondition = dataContext.getData(CommonDataKeys.EDITOR) != null
        presentation?.isEnabled = enableCondition
        presentation?.isVisible = enableCondition
        return enableCondition
    }

    override fun getActionCallStrategy(dataContext: DataContext, frontendActionId: String): ActionCallStrategy {
        val editor = dataContext.getData(CommonDataKeys.EDITOR)
        val project = dataContext.getData(CommonDataKeys.PROJECT)

        // A missing editor or project falls through to the final else branch and always gives
        // FrontendOnly.
        return if (editor != null && project != null) {
            // With several carets the language is never checked: 2 carets give FrontendOnly even
            // in a protocol language.
            if (editor.caretModel.caretCount > 1)
                ActionCallStrategy.FrontendOnly
            else {
                val language = editor.language ?: return ActionCallStrategy.FrontendOnly

                // Both conditions must hold for BackendOnly; a protocol language that the typing
                // policy forces to the frontend still runs there.
                if (application.service<ProtocolLanguageManager>().isProtocolLanguage(language)
                    && !RiderTypingPolicy.forceFrontendExecutionFor(language)
                )
                    ActionCallStrategy.BackendOnly
                else
                    ActionCallStrategy.FrontendOnly
            }
        } else ActionCallStrategy.FrontendOnly
    }

    override fun executeBackend(e: AnActionEvent, frontendActionId: String) {
        // Stays null when there is no editor, which sends the call to the base backend execution.
        val numberOfCarets = e.dataContext.getData(CommonDataKeys.EDITOR)?.caretModel?.caretCount

        // Caret count is read again at execution time, so several carets here run the frontend
        // action instead of the backend one.
        if (numberOfCarets != null && numberOfCarets > 1)
            getFrontendAction().actionPerformed(e)
        else
            super.executeBackend(e, frontendActionId)
    }
}
