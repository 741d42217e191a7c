/*
 * Connects a refactoring protocol model to the frontend UI by watching the model's current dialog,
 * current wizard refactoring and pull-tool sessions, and opening a dialog, a wizard or a tool
 * window tab for each. Dialog and wizard handling both pass through startInteraction, which makes
 * a nested lifetime per interaction. When that lifetime ends, both current-refactoring properties
 * on the model are reset to null. In unit test or headless mode no UI is opened, but that reset is
 * still registered. Each pull-tool session gets its own tab in a shared "Change Signature" tool
 * window, and the tab is removed when the session's lifetime ends.
 */
package com.jetbrains.rider.refactorings

import com.intellij.icons.AllIcons
import com.intellij.ide.impl.ContentManagerWatcher
import com.intellij.openapi.client.ClientProjectSession
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.wm.ToolWindow
import com.intellij.openapi.wm.ToolWindowAnchor
import com.intellij.openapi.wm.ToolWindowManager
import com.intellij.ui.content.Content
import com.intellij.ui.content.ContentManager
import com.intellij.util.getApplication
import com.jetbrains.ide.model.uiautomation.BeDialog
import com.jetbrains.rd.protocol.SolutionExtListener
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.lifetime.LifetimeDefinition
import com.jetbrains.rd.util.reactive.viewNotNull
import com.jetbrains.rdclient.ui.bindableUi.showDialog
import com.jetbrains.rider.document.FrontendCommandsHost
import com.jetbrains.rider.model.refactorings.PullToolSessionModel
import com.jetbrains.rider.model.refactorings.RefactoringInteraction
import com.jetbrains.rider.model.refactorings.RefactoringInteractionModel
import com.jetbrains.rider.model.refactorings.WizardForm

class RefactoringInteractionProtocolListener : SolutionExtListener<RefactoringInteractionModel> {
    override fun extensionCreated(lifetime: Lifetime, session: ClientProjectSession, model: RefactoringInteractionModel) {
        val pageFactory = RefactoringPageFactory()
        // viewNotNull gives each non-null value its own lifetime, which ends when the property
        // changes or becomes null, so the nested interaction lifetime created under it ends with
        // it.
        model.currentRefactoringDialog.viewNotNull(lifetime) { lt, interaction ->
            handleDialogInteraction(model, session, lt, interaction)
        }

        model.currentRefactoring.viewNotNull(lifetime) { interactionLifetime, interaction ->
            handleWizardInteraction(model, pageFactory, session, interactionLifetime, interaction)
        }

        // Each map entry gets a lifetime tied to its presence in the map, so removing a session's
        // key ends that lifetime and removes its tab.
        model.pullToolSessions.view(lifetime) { lt, it -> showPullToolWindow(session, it, lt, model) }
    }

    private fun startInteraction(interactionLifetime: Lifetime, model: RefactoringInteractionModel, showDialog: (LifetimeDefinition) -> Unit) {
        logger.debug("refactoring interaction started")
        // The nested definition is what showDialog receives; terminating it, for example after a
        // dialog result arrives, ends only this interaction and leaves the per-value lifetime
        // running.
        interactionLifetime.createNested {
            startInteractionIfInteractive(showDialog, model, it)
        }
    }

    private fun getOrCreateChangeSignatureToolWindow(project: Project): ToolWindow {
        val toolWindowManager = ToolWindowManager.getInstance(project)
        // An already registered window is reused, so several pull-tool sessions appear as separate
        // tabs of one window instead of separate windows.
        return toolWindowManager.getToolWindow(changeSignatureToolWindowId)
               ?: toolWindowManager.registerToolWindow(changeSignatureToolWindowId, true, ToolWindowAnchor.BOTTOM, project, true, true).apply {
                   component.putClientProperty("HideIdLabel", "true")
                   setIcon(AllIcons.Toolwindows.ToolWindowInspection)
                   ContentManagerWatcher.watchContentManager(this, contentManager)
               }
    }

    private fun handleDialogInteraction(model: RefactoringInteractionModel, session: ClientProjectSession,
                                        interactionLifetime: Lifetime, interaction: BeDialog) {
        startInteraction(interactionLifetime, model) {
            showBeDialog(interaction, session, interactionLifetime, it)
        }
    }

    private fun handleWizardInteraction(model: RefactoringInteractionModel, pageFactory: RefactoringPageFactory,
                                        session: ClientProjectSession, interactionLifetime: Lifetime, interaction: RefactoringInteraction) {
        startInteraction(interactionLifetime, model) {
            bindWizardForm(interaction, pageFactory, session, it)
        }
    }

    private fun showPullToolWindow(session: ClientProjectSession, it: Map.Entry<*, PullToolSessionModel>,
                                   lt: Lifetime, model: RefactoringInteractionModel) {
        val window = getOrCreateChangeSignatureToolWindow(session.project)
        with(window.contentManager) {
            // A session with no roots gets no tab and no termination handler, so nothing is shown
            // or removed for it.
            if (it.value.roots.isNotEmpty()) {
                val pullToolWindowPanel = PullToolWindowPanel(it.value, model.terminatePullToolSessions, lt)
                val content = factory.createContent(pullToolWindowPanel, it.value.sessionName, false)
                addContent(content)
                // Ties the panel's disposal to the project, so it is disposed on project close
                // even if the session lifetime is still alive.
                Disposer.register(session.project, pullToolWindowPanel)
                window.activate {}
                // When the session entry's lifetime ends, its tab is removed; the true argument
                // asks the content manager to dispose the removed content.
                lt.onTermination {
                    removeContentOnTermination(this, content)
                }
            }
        }
    }

    companion object {
        private val logger = Logger.getInstance(RefactoringInteractionProtocolListener::class.java)
        private const val changeSignatureToolWindowId = "Change Signature"

        private fun showBeDialog(dialog: BeDialog, session: ClientProjectSession, lifetime: Lifetime,
                                 it: LifetimeDefinition) {
            // The dialog is bound to the outer interaction lifetime, while a reported result
            // terminates the nested definition, which in turn runs clearCurrentRefactoring through
            // the handler set in startInteractionIfInteractive.
            dialog.showDialog(session.appSession, lifetime)
            dialog.result.advise(lifetime) { _ ->
                finishDialogInteraction(it)
            }
        }

        private fun finishDialogInteraction(it: LifetimeDefinition) {
            it.terminate()
            logger.debug("refactoring interaction finished")
        }

        private fun bindWizardForm(interaction: RefactoringInteraction, pageFactory: RefactoringPageFactory,
                                   session: ClientProjectSession, it: LifetimeDefinition) {
            // A wizard dialog is opened for each wizardForm value, each with a lifetime that ends
            // when the form value changes or the interaction definition terminates.
            interaction.wizardForm.view(it.lifetime) { lt, form ->
                openWizardDialog(pageFactory, interaction, session, lt, form)
            }
        }

        private fun openWizardDialog(pageFactory: RefactoringPageFactory, interaction: RefactoringInteraction,
                                     session: ClientProjectSession, lifetime: Lifetime, form: WizardForm) {
            // The dialog gets a lifetime nested in the per-form lifetime, so it ends whenever that
            // form's lifetime ends.
            RefactoringWizardDialog(lifetime.createNested(), pageFactory, interaction,
                    form, session.project, FrontendCommandsHost.getInstance(session.project))
        }

        private fun removeContentOnTermination(manager: ContentManager, content: Content) {
            manager.removeContent(content, true)
        }

        private fun startInteractionIfInteractive(function: (LifetimeDefinition) -> Unit,
                                                  model: RefactoringInteractionModel,
                                                  it: LifetimeDefinition) {
            // Registered before the headless check, so ending an interaction clears the model's
            // current properties even when no UI was shown.
            it.lifetime.onTermination { clearCurrentRefactoring(model) }
            // No UI is shown in unit test or headless mode
            if (getApplication().isUnitTestMode || getApplication().isHeadlessEnvironment) return
            function(it)
        }

        private fun clearCurrentRefactoring(model: RefactoringInteractionModel) {
            // Both properties are cleared whichever one started the interaction, which also ends
            // any per-value lifetimes that viewNotNull created for them.
            model.currentRefactoring.set(null)
            model.currentRefactoringDialog.set(null)
            logger.debug("refactoring interaction finished")
        }
    }
}
