/*
 * At construction, when the patch engine is enabled, this service wraps the handlers of a fixed
 * table of editor actions in RiderAsyncEditorActionHandler, pairing each action id with an
 * ActionCallStrategyKind. When the IDE runs from sources, it first scans every registered action
 * for editorActionHandler extensions whose class derives from RiderEditorActionHandler, compares
 * that result with the table and warns on any mismatch outside unit tests. Wrapping then happens
 * on both paths, driven only by the table. The companion object holds the state both paths share:
 * the extension point, the logger and the table.
 */
package com.jetbrains.rider.actions.patchSynchronizationEngine

import com.intellij.ide.plugins.PluginManagerCore
import com.intellij.openapi.actionSystem.ActionManager
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.editor.actionSystem.EditorAction
import com.intellij.openapi.editor.actionSystem.EditorActionHandlerBean
import com.intellij.openapi.extensions.DefaultPluginDescriptor
import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.util.application
import com.jetbrains.rd.ide.model.ActionCallStrategyKind
import com.jetbrains.rd.platform.util.idea.LifetimedService
import com.jetbrains.rdclient.patches.isPatchEngineEnabled
import com.jetbrains.rider.editorActions.RiderAsyncEditorActionHandler
import com.jetbrains.rider.editorActions.RiderEditorActionHandler

class RiderFrontendRegistrationHost() : LifetimedService() {
    /**
     * Runs once per instance, so the wrapping happens as a side effect of creating the service.
     */
    init {
        if (isPatchEngineEnabled())
        {
            validateAndRegisterHandlers()
        }
    }

    private fun validateAndRegisterHandlers() {
        // The costly scan of all actions and extensions runs only from sources; other runs go
        // straight to wrapping.
        if (PluginManagerCore.isRunningFromSources()) {
            val riderHandled = findRiderHandledActions()
            // Both lists compare Map entries, so key and value must match. For example, a scanned
            // NextTemplateVariable carries FrontendFirst while the table holds
            // BackendWhenAvailableByHint, so that id lands in both notKnown and incorrectlyKnown.
            val notKnown = riderHandled.asSequence().minus(knownDelegatingActions.asSequence().toSet()).toList()
            val incorrectlyKnown = knownDelegatingActions.asSequence().minus(riderHandled.asSequence().toSet()).toList()
            // The mismatch only produces a warning; wrapping still proceeds from the table
            // unchanged.
            if (!application.isUnitTestMode && (notKnown.any() || incorrectlyKnown.any()))
                logger.warn("Incorrect knownDelegatingActions values: notKnown:$notKnown, incorrectlyKnown:$incorrectlyKnown")
            wrapEditorActionHandlers()
        }
        else {
            wrapEditorActionHandlers()
        }
    }

    /**
     * Installs the wrapper for each table entry, handing it the action id, the action's current
     * handler and the strategy from the table.
     */
    private fun wrapEditorActionHandlers() {
        val actionManager = ActionManager.getInstance()

        for (actionWithStrategy in knownDelegatingActions) {
            val action = actionManager.getAction(actionWithStrategy.key)
            // An id with no registered action is logged and skipped, so one missing action doesn't
            // stop the rest.
            if (action == null) {
                logger.warn("Empty action for predefined actionWithStrategy=$actionWithStrategy")
                continue
            }

            // Actions that are not EditorAction are skipped without a log entry.
            if (action is EditorAction) {
                // Skipping handlers that are already wrapped keeps repeated runs from nesting one
                // wrapper inside another.
                if (action.handler is RiderAsyncEditorActionHandler) continue
                action.setupHandler(RiderAsyncEditorActionHandler(actionWithStrategy.key, action.handler, actionWithStrategy.value))
            }
        }
    }

    /**
     * Collects the ids of EditorActions that have at least one editorActionHandler extension
     * implemented by a RiderEditorActionHandler subclass, and gives each of them FrontendFirst.
     */
    private fun findRiderHandledActions(): Map<String, ActionCallStrategyKind>
    {
        // A set, so an id with several matching extensions is still recorded once.
        val result = mutableSetOf<String>()

        val actionManager = ActionManager.getInstance()
        // The empty prefix matches every registered action id.
        val ids = actionManager.getActionIdList("")
        for (id in ids) {
            val action = actionManager.getAction(id)
            if (action is EditorAction) {
                // The whole extension list is filtered again for each id, so the cost grows with
                // ids times extensions.
                val extensionsFromPlugin =
                    EDITOR_ACTION_HANDLER_EP.extensionList.filter { it.action.equals(id) }

                for (extension in extensionsFromPlugin) {
                    try {
                        // The class is loaded by name under the special IDEA plugin descriptor,
                        // only so that it can be type-checked.
                        val implementationClass = ApplicationManager.getApplication().loadClass<Any>(extension.implementationClass, DefaultPluginDescriptor(PluginManagerCore.SPECIAL_IDEA_PLUGIN_ID))
                        val isRiderHandler = RiderEditorActionHandler::class.java.isAssignableFrom(implementationClass)
                        if (isRiderHandler) {
                            result.add(id)
                        }
                    } catch (t: Throwable) {
                        // A class that fails to load is logged, and the loop moves on to the next
                        // extension.
                        logger.error("Failing constructing ${extension.implementationClass}")
                    }
                }
            }
        }
        // Every found id gets FrontendFirst, whatever the table assigns to it.
        return result.associateWith { ActionCallStrategyKind.FrontendFirst }
    }

    companion object {
        /**
         * The extension point read during the scan; each bean names the action it serves and an
         * implementation class.
         */
        val EDITOR_ACTION_HANDLER_EP = ExtensionPointName<EditorActionHandlerBean>("com.intellij.editorActionHandler")

        private val logger = Logger.getInstance(RiderFrontendRegistrationHost::class.java)

        /**
         * The list of ids the service wraps. In mapOf a repeated key keeps only its last pair, so
         * each id ends up with one strategy.
         */
        @Suppress("SpellCheckingInspection")
        private val knownDelegatingActions : Map<String, ActionCallStrategyKind> = mapOf(
            "EditorCut" to ActionCallStrategyKind.FrontendFirst,
            "EditorStartNewLine" to ActionCallStrategyKind.FrontendFirst,
            "EditorCodeBlockStart" to ActionCallStrategyKind.FrontendFirst,
            "EditorCopy" to ActionCallStrategyKind.FrontendFirst,
            "EditorPaste" to ActionCallStrategyKind.FrontendFirst,
            "EditorCodeBlockEnd" to ActionCallStrategyKind.FrontendFirst,
            "EditorDelete" to ActionCallStrategyKind.FrontendFirst,
            "EditorLeft" to ActionCallStrategyKind.FrontendFirst,
            "EditorUp" to ActionCallStrategyKind.FrontendFirst,
            "EditorDown" to ActionCallStrategyKind.FrontendFirst,
            "EditorSplitLine" to ActionCallStrategyKind.FrontendFirst,
            "EditorJoinLines" to ActionCallStrategyKind.FrontendFirst,
            "EditorLineStart" to ActionCallStrategyKind.FrontendFirst,
            "EditorLineEnd" to ActionCallStrategyKind.FrontendFirst,
            "EditorStartNewLineBefore" to ActionCallStrategyKind.FrontendFirst,
            "EditorDuplicateLines" to ActionCallStrategyKind.FrontendFirst,
            "MoveLineUp" to ActionCallStrategyKind.FrontendFirst,
            "MoveLineDown" to ActionCallStrategyKind.FrontendFirst,
            "EditorDeleteLine" to ActionCallStrategyKind.FrontendFirst,
            "EditorDeleteToWordStart" to ActionCallStrategyKind.FrontendFirst,
            "EditorDeleteToWordEnd" to ActionCallStrategyKind.FrontendFirst,
            "EditorCutLineBackward" to ActionCallStrategyKind.FrontendFirst,
            "EditorTextEndWithSelection" to ActionCallStrategyKind.FrontendFirst,
            "EditorBackSpace" to ActionCallStrategyKind.FrontendFirst,
            "EditorTab" to ActionCallStrategyKind.FrontendFirst,
            "EditorUnindentSelection" to ActionCallStrategyKind.FrontendFirst,
            "EditorEnter" to ActionCallStrategyKind.FrontendFirst,
            "EditorUnSelectWord" to ActionCallStrategyKind.FrontendFirst,
            "EditorIndentSelection" to ActionCallStrategyKind.FrontendFirst,
            "MoveStatementDown" to ActionCallStrategyKind.FrontendFirst,
            "EditorRight" to ActionCallStrategyKind.FrontendFirst,
            "MoveStatementUp" to ActionCallStrategyKind.FrontendFirst,

            "MoveElementLeft" to ActionCallStrategyKind.FrontendFirst,
            "MoveElementRight" to ActionCallStrategyKind.FrontendFirst,
            "CommentByLineComment" to ActionCallStrategyKind.FrontendFirst,
            "CommentByBlockComment" to ActionCallStrategyKind.FrontendFirst,
            "NextTemplateVariable" to ActionCallStrategyKind.BackendWhenAvailableByHint,
            "PreviousTemplateVariable" to ActionCallStrategyKind.BackendWhenAvailableByHint,
            "EditorSelectWord" to ActionCallStrategyKind.FrontendFirst,
            "EditorLineStart" to ActionCallStrategyKind.FrontendFirst
        )
    }
}
