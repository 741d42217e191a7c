/*
 * Shows a completion lookup in the editor named by a backend lookup-create step and reports the
 * user's choice back as a live-template completion request. A nested session lifetime owns the
 * wrapped items and ends when the lookup is disposed. A flag shared between the selection listener
 * and the disposer records whether an item was chosen. Only when none was chosen does disposal
 * launch a coroutine that synchronizes the request executor with the patch engine, passing a
 * closure with the lookup id.
 */
package com.jetbrains.rider.completion.patchEngine.handlers

import com.intellij.codeInsight.completion.CodeCompletionHandlerBase
import com.intellij.codeInsight.completion.impl.CamelHumpMatcher
import com.intellij.codeInsight.lookup.LookupArranger
import com.intellij.codeInsight.lookup.LookupEvent
import com.intellij.codeInsight.lookup.LookupFocusDegree
import com.intellij.codeInsight.lookup.LookupListener
import com.intellij.codeInsight.lookup.LookupManager
import com.intellij.codeInsight.lookup.impl.LookupImpl
import com.intellij.openapi.Disposable
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.impl.EditorImpl
import com.intellij.openapi.project.Project
import com.intellij.openapi.rd.util.getLifetime
import com.intellij.openapi.util.Disposer
import com.jetbrains.rd.ide.completion.addItems
import com.jetbrains.rd.ide.completion.getPrefix
import com.jetbrains.rd.ide.editor.toDebugString
import com.jetbrains.rd.ide.model.CompletionItem
import com.jetbrains.rd.ide.model.FocusDegreeModel
import com.jetbrains.rd.ide.model.ItemCompletionData
import com.jetbrains.rd.ide.model.RdPatchItemVersion
import com.jetbrains.rd.ide.model.RiderLookupCreateStep
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.lifetime.LifetimeDefinition
import com.jetbrains.rdclient.actions.base.getActionContinuationHolder
import com.jetbrains.rdclient.client.getFrontendProjectSession
import com.jetbrains.rdclient.completion.ProtocolLookupItemBase
import com.jetbrains.rdclient.document.getTextControlId
import com.jetbrains.rdclient.editors.toEditorOrNull
import com.jetbrains.rdclient.engine.handlers.FrontendRdPatchHandlerContext
import com.jetbrains.rdclient.engine.handlers.FrontendRdPatchItemPerformOnlyHandler
import com.jetbrains.rdclient.patches.engine
import com.jetbrains.rdclient.requests.FrontendAsyncRequestExecutor
import com.jetbrains.rider.editorActions.RiderLiveTemplateItemCompletionRequest
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.CoroutineStart

class RiderBackendLookupCreateItemHandler : FrontendRdPatchItemPerformOnlyHandler<RdPatchItemVersion, RiderLookupCreateStep> {
    /**
     * Returns without showing anything when the editor id no longer resolves or the editor has no
     * project; both cases are only traced.
     */
    override fun perform(item: RiderLookupCreateStep, context: FrontendRdPatchHandlerContext) {
        val lookupId = item.lookupId
        logger.trace("Create lookup request $lookupId")

        val editor = item.editorId.toEditorOrNull()
        if (editor == null) {
            logger.trace("Can not find editor ${item.editorId.toDebugString()}")
            return
        }

        val project = editor.project
        if (project == null) {
            logger.trace("Can not find project for editor ${item.editorId.toDebugString()}")
            return
        }

        // Nested under the session lifetime, so it ends with the session at the latest;
        // disposeLookup terminates it earlier, when the lookup is disposed.
        val lifetime = context.session.getLifetime().createNested()
        // Each backend item is wrapped as a directly inserted lookup item, and all wrappers share
        // the nested lifetime.
        val items = item.items.map { LiveTemplateLookupItem(it, lifetime) }

        // Created with no items, an empty prefix and the default arranger; the items are added
        // only after the lookup is shown.
        val lookup = LookupManager.getInstance(project).createLookup(editor, emptyArray(), "", LookupArranger.DefaultArranger()) as LookupImpl
        // Maps the protocol focus degree one to one onto the platform enum; the when covers all
        // three values.
        lookup.lookupFocusDegree = when (item.focusDegree) {
            FocusDegreeModel.UNFOCUSED -> LookupFocusDegree.UNFOCUSED
            FocusDegreeModel.SEMI_FOCUSED -> LookupFocusDegree.SEMI_FOCUSED
            FocusDegreeModel.FOCUSED -> LookupFocusDegree.FOCUSED
        }

        // Starts false and becomes true in beforeItemSelected; disposeLookup reads it to decide
        // whether a termination request is needed.
        val wasItemCompleted = AtomicReference<Boolean?>(false)
        // Registered as a child of the lookup, so disposing the lookup runs disposeLookup with
        // this call's lifetime, flag and context.
        Disposer.register(lookup, Disposable { disposeLookup(lookupId, lifetime, wasItemCompleted, context) })

        logger.trace("Show lookup $lookupId, items count = ${items.size}")

        lookup.showLookup()
        // Items are matched against the prefix the lookup has once shown.
        addItems(lookup, items, CamelHumpMatcher(lookup.getPrefix()))
        lookup.addLookupListener(object : LookupListener {
            // Sets the flag before branching, so a later disposal sends no termination request. A
            // focused live-template item sends its own completion item. Any other focused item has
            // its lookup string typed into the lookup's editor and sends no item. No item or an
            // unfocused lookup sends no item for the original editor. Returning true lets the
            // selection proceed.
            override fun beforeItemSelected(event: LookupEvent): Boolean {
                wasItemCompleted.set(true)

                val lookupItem = event.item
                if (lookupItem != null && event.lookup.isFocused) {
                    if (lookupItem is LiveTemplateLookupItem) {
                        submitLiveTemplateCompletionRequest(project, editor, lookupItem.completionItem, event.completionChar)
                    } else {
                        // Type the selected lookup string into the lookup editor
                        val lookupEditor = event.lookup.editor as EditorImpl
                        lookupEditor.type(lookupItem.lookupString)

                        submitLiveTemplateCompletionRequest(project, lookupEditor, null, event.completionChar)
                    }
                } else {
                    // No focused item was selected
                    submitLiveTemplateCompletionRequest(project, editor, null, event.completionChar)
                }
                return true
            }
        })
    }

    /**
     * A null completionItem gives a null arg; otherwise the item is paired with the character that
     * completed it. The editor must have a text control id, or the !! throws.
     */
    private fun submitLiveTemplateCompletionRequest(project: Project,
                                                    editor: Editor,
                                                    completionItem: CompletionItem?,
                                                    completionChar: Char) {
        val arg = completionItem?.let { ItemCompletionData(it, completionChar) }
        val editorId = editor.getTextControlId()!!
        val request = RiderLiveTemplateItemCompletionRequest(arg, editorId)
        val session = project.getFrontendProjectSession()
        FrontendAsyncRequestExecutor.getInstance(session.appSession).submitRequest(request)

        // When an action continuation holder exists, the submitted request is also stored as its
        // continuation; without one, only the submission happens.
        val holder = getActionContinuationHolder()
        holder?.setContinuation(RiderBackendLookupCreateItemHandlerSubmitLiveTemplateCompletionRequestClosure(request))
    }

    /**
     * Sets CodeCompletionHandlerBase.DIRECT_INSERTION to true at construction, so every item built
     * here carries it.
     */
    class LiveTemplateLookupItem(completionItem: CompletionItem, sessionLifetime: Lifetime) : ProtocolLookupItemBase(completionItem, sessionLifetime) {
        init {
            putUserData(CodeCompletionHandlerBase.DIRECT_INSERTION, true)
        }
    }

    companion object {
        private val logger = Logger.getInstance(RiderBackendLookupCreateItemHandler::class.java)

        /**
         * Runs when the lookup is disposed; the lifetime is ended first in every case, so the
         * items' lifetime ends even after a selection.
         */
        private fun disposeLookup(lookupId: Int, lifetime: LifetimeDefinition, wasItemCompleted: AtomicReference<Boolean?>, context: FrontendRdPatchHandlerContext) {
            logger.trace("Dispose lookup $lookupId")

            // Terminate the lifetime that the lookup items were created with
            lifetime.terminate()

            // A true flag means beforeItemSelected already ran, so disposal stops here without a
            // termination request.
            if (wasItemCompleted.get() == true) return

            logger.trace("Send lookup termination request for lookup $lookupId")
            // With no active patch, UNDISPATCHED runs the body at once on the current thread until
            // its first suspension; with an active patch, DEFAULT schedules it through the
            // context's dispatcher.
            context.launch(start = if (context.session.engine.hasActivePatch) CoroutineStart.DEFAULT else CoroutineStart.UNDISPATCHED) {
                val executor = FrontendAsyncRequestExecutor.getInstance(context.session)
                // The closure receives both the lookup id and the executor it is synchronized
                // through.
                executor.synchronizeWithPatchEngine(RiderBackendLookupCreateItemHandlerPerformClosure1x1x1(lookupId, executor))
            }
        }
    }
}
