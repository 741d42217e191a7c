/*
 * Connects the inspections protocol model to the IDE UI when the solution extension is created.
 * Severity selection requests are answered by a modal dialog, each non-null scope argument opens a
 * scope dialog, and every inspection-results or tracking session gets its own tab. Each view
 * callback gets a lifetime scoped to that item. Tracking tabs are removed when their lifetime
 * ends, while results panels are registered for disposal with the project. In a headless
 * environment nothing is wired up.
 */
package com.jetbrains.rider.inspections

import com.intellij.analysis.problemsView.toolWindow.ProblemsView
import com.intellij.openapi.client.ClientProjectSession
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.wm.ToolWindowManager
import com.intellij.ui.content.Content
import com.intellij.ui.content.ContentManager
import com.intellij.usageView.impl.UsageViewContentManagerImpl
import com.intellij.util.application
import com.jetbrains.rd.protocol.SolutionExtListener
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.reactive.view
import com.jetbrains.rd.util.reactive.viewNotNull
import com.jetbrains.rdclient.protocol.showProtocolBasedDialog
import com.jetbrains.rider.model.inspections.CustomInspectionScopeDialogArguments
import com.jetbrains.rider.model.inspections.InspectionResultsModel
import com.jetbrains.rider.model.inspections.InspectionsModel
import com.jetbrains.rider.model.inspections.RdTrackingSession
import com.jetbrains.rider.model.inspections.ShowSeveritySelectionDialogModel
import com.jetbrains.rider.model.inspections.ShowSeveritySelectionDialogResultModel
import com.jetbrains.rider.settings.dialog.ConfigureSeverityDialog

internal class RiderInspectionsProtocolListener : SolutionExtListener<InspectionsModel> {
    override fun extensionCreated(lifetime: Lifetime, session: ClientProjectSession, model: InspectionsModel) {
        // Without a UI there are no dialogs or tool windows to show, so no handler or view is
        // installed.
        if (application.isHeadlessEnvironment) {
            return
        }

        // Installed as the call's handler, so the value returned by showSeverityDialog becomes the
        // reply to the request.
        model.showSeverityDialog.set { arg -> showSeverityDialog(session, arg) }
        // viewNotNull runs the callback only while the property holds a non-null value. The
        // lifetime it passes ends when that value changes or the outer lifetime ends.
        model.showCustomInspectionScopeDialog.viewNotNull(lifetime) { lt: Lifetime, args: CustomInspectionScopeDialogArguments -> showCustomInspectionScopeDialog(session, lt, args) }
        // The callback runs for every existing and later added list entry. Each call gets a
        // lifetime that ends when that entry is removed.
        model.inspectionsResultSessions.view(lifetime) { lt: Lifetime, i: Int, resultsModel: InspectionResultsModel -> addInspectionResultsTab(session, lt, i, resultsModel) }
        model.trackingSessions.view(lifetime) { lt: Lifetime, i: Int, trackingSession: RdTrackingSession -> addTrackingTab(session, lt, i, trackingSession) }
    }

    private fun showSeverityDialog(session: ClientProjectSession, arg: ShowSeveritySelectionDialogModel): ShowSeveritySelectionDialogResultModel {
        val dialog = ConfigureSeverityDialog(session.project, arg)
        // showAndGet blocks until the dialog closes. A cancelled dialog produces a result with
        // both fields null.
        return if (dialog.showAndGet()) {
            dialog.result
        } else {
            ShowSeveritySelectionDialogResultModel(null, null)
        }
    }

    private fun showCustomInspectionScopeDialog(session: ClientProjectSession, lt: Lifetime, args: CustomInspectionScopeDialogArguments) {
        showProtocolBasedDialog(RiderCustomInspectionScopeDialog(session.project, args, lt))
    }

    private fun addInspectionResultsTab(session: ClientProjectSession, lt: Lifetime, i: Int, resultsModel: InspectionResultsModel) {
        // If the Problems tool window or its content manager is missing, no tab is created.
        val toolWindow = ProblemsView.getToolWindow(session.project) ?: return
        val manager = toolWindow.contentManager ?: return

        val panel = RiderInspectionsResultPanel(lt, session.project, resultsModel)
        val content = manager.factory.createContent(panel, resultsModel.searchLabel, false)
        // Adding at index contentCount places the new tab last, and selecting it brings it to the
        // front.
        manager.addContent(content, manager.contentCount)
        manager.setSelectedContent(content)

        // Registered under the project, so the panel is disposed when the project is. No tab
        // removal is hooked to lt here, unlike tracking tabs.
        Disposer.register(session.project, panel)

        toolWindow.activate { }
    }

    private fun addTrackingTab(session: ClientProjectSession, lt: Lifetime, i: Int, trackingSession: RdTrackingSession) {
        // Obtaining the usage view content manager makes sure the "Find" tool window gets registered
        if (ToolWindowManager.getInstance(session.project).getToolWindow("Find") == null)
            UsageViewContentManagerImpl.getInstance(session.project)

        // If the Find window still cannot be found after that, no tab is added.
        val toolWindow = ToolWindowManager.getInstance(session.project).getToolWindow("Find") ?: return
        val manager = toolWindow.contentManager

        val panel = RiderTrackingTreePanel(lt, trackingSession)
        val content = manager.factory.createContent(panel, trackingSession.title, false)
        manager.addContent(content, manager.contentCount)
        manager.setSelectedContent(content)
        toolWindow.activate { }

        // When the tracking session's lifetime ends, its tab is removed and the content is
        // disposed, because true is passed to removeContent.
        lt.onTermination {
            removeContent(manager, content)
        }
    }

    private fun removeContent(manager: ContentManager, content: Content) {
        manager.removeContent(content, true)
    }
}
