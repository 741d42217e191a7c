/*
 * Project service that starts live templates pushed by the backend. ProtocolListener subscribes to
 * the backend's template list only when typing sessions are enabled. Each added template is
 * executed at once, or, while the inherited suppressor says to suppress, queued until the
 * suppressor releases and the queue is flushed in arrival order. startTemplate waits for backend
 * sync to finish, then runs the inherited start inside an undo-transparent action. During a rename
 * it also stops the active lookup from starting completion when nothing matches.
 */
package com.jetbrains.rider.template

import com.intellij.codeInsight.lookup.LookupManager
import com.intellij.codeInsight.lookup.impl.LookupImpl
import com.intellij.codeInsight.template.Template
import com.intellij.openapi.client.ClientProjectSession
import com.intellij.openapi.command.CommandProcessor
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.TextRange
import com.jetbrains.rd.ide.model.LiveTemplateInteractiveModel
import com.jetbrains.rd.ide.model.LiveTemplateModel
import com.jetbrains.rd.ide.model.LiveTemplateVariableModel
import com.jetbrains.rd.ide.model.TemplateHint
import com.jetbrains.rd.ide.model.liveTemplateHost
import com.jetbrains.rd.protocol.SolutionExtListener
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.reactive.AddRemove
import com.jetbrains.rdclient.patches.isTypingSessionEnabled
import com.jetbrains.rdclient.services.IdeBackend
import com.jetbrains.rider.editors.RiderBackendInteractionHelper

@Service(Service.Level.PROJECT)
class RiderLiveTemplateHost(project: Project) : FrontendLiveTemplateHost(project) {
    /**
     * Holds templates received while suppressed; only onTemplateAddRemove adds to it and only
     * flushQueuedTemplates empties it.
     */
    private val queuedTemplates = mutableListOf<LiveTemplateInteractiveModel>()

    init {
        val backend = IdeBackend.getInstance(project)
        // When the suppressor releases, the templates queued during suppression are executed.
        suppressor.onRelease(serviceLifetime) {
            flushQueuedTemplates(this, backend)
        }
    }

    override fun startTemplate(
        template: Template,
        editor: Editor,
        templateRange: TextRange,
        currentTemplateText: String,
        variables: List<LiveTemplateVariableModel>,
        templateHint: TemplateHint,
        templateInteractiveModel: LiveTemplateInteractiveModel,
    ) {
        // The start is deferred until sync from the backend has finished, and the callback is
        // bound to serviceLifetime.
        RiderBackendInteractionHelper.getInstance(project).onSyncFromBackendFinished(serviceLifetime)
        {
            runTemplateUndoTransparent(
                template,
                editor,
                templateRange,
                currentTemplateText,
                variables,
                templateHint,
                templateInteractiveModel
            )
        }
    }

    private fun runTemplateUndoTransparent(
        template: Template,
        editor: Editor,
        range: TextRange,
        s: String,
        list: List<LiveTemplateVariableModel>,
        hint: TemplateHint,
        model1: LiveTemplateInteractiveModel
    ) {
        // Runs undo-transparently, so the template's edits are not recorded as a separate undoable
        // command.
        CommandProcessor.getInstance().runUndoTransparentAction {
            startTemplateAndFixLookup(template, editor, range, s, list, hint, model1)
        }
    }

    private fun startTemplateAndFixLookup(
        template: Template,
        editor: Editor,
        range: TextRange,
        s: String,
        list: List<LiveTemplateVariableModel>,
        hint: TemplateHint,
        model: LiveTemplateInteractiveModel
    ) {
        super.startTemplate(template, editor, range, s, list, hint, model)

        // isInsideRename returns a nullable Boolean, so only an explicit true changes the lookup.
        if (FrontendLiveTemplateUtils.isInsideRename(editor) == true) {
            // Inside a rename the active lookup must not start completion when nothing matches
            (LookupManager.getActiveLookup(editor) as? LookupImpl)?.setStartCompletionWhenNothingMatches(false)
        }
    }

    class ProtocolListener : SolutionExtListener<LiveTemplateModel> {
        override fun extensionCreated(
            lifetime: Lifetime,
            session: ClientProjectSession,
            model: LiveTemplateModel,
        ) {
            // With typing sessions disabled no subscription is made, so backend templates are
            // never executed by this host.
            if (!isTypingSessionEnabled()) return

            val backend = IdeBackend.getInstance(session.project)
            val host = getInstance(session.project)

            backend.solution.liveTemplateHost.run {
                // The subscription lives for the host's serviceLifetime rather than for the
                // lifetime passed to extensionCreated.
                templates.adviseAddRemove(host.serviceLifetime) { add, index, templateModel -> onTemplateAddRemove(host, backend, add, index, templateModel) }
            }
        }

        private fun onTemplateAddRemove(host: RiderLiveTemplateHost, backend: IdeBackend, add: AddRemove, i: Int, templateModel: LiveTemplateInteractiveModel) {
            // Removals and the index are ignored; only additions lead to execution or queuing.
            if (add == AddRemove.Add) {
                if (host.suppressor.shouldSuppress())
                    host.queuedTemplates.add(templateModel)
                else
                    host.executeTemplate(templateModel, backend)
            }
        }
    }

    companion object {
        private val LOG = Logger.getInstance(RiderLiveTemplateHost::class.java)

        fun getInstance(project: Project): RiderLiveTemplateHost = project.service()

        private fun flushQueuedTemplates(host: RiderLiveTemplateHost, backend: IdeBackend) {
            if (LOG.isTraceEnabled) {
                LOG.trace("Flushing queued templates(${host.queuedTemplates.size})...")
            }

            // Templates run in the order they arrived, and the list is cleared only after all of
            // them have been executed.
            host.queuedTemplates.forEach { host.executeTemplate(it, backend) }
            host.queuedTemplates.clear()
        }
    }
}
