/*
 * Entry point for the call hierarchy action. It turns the current data context into a session
 * start request, asks the solution's call hierarchy model for a session, and wraps the session's
 * root as the target element. The browser created for that target reuses the element's session.
 * Activating the browser switches it to the callers view, which through changeView also informs
 * the session.
 */
package com.jetbrains.rider.inspections.callHierarchy

import com.intellij.ide.hierarchy.CallHierarchyBrowserBase
import com.intellij.ide.hierarchy.HierarchyBrowser
import com.intellij.ide.hierarchy.HierarchyProvider
import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.util.registry.Registry
import com.intellij.psi.PsiElement
import com.intellij.util.application
import com.jetbrains.rd.actions.RdDataContextManager
import com.jetbrains.rd.framework.impl.RpcTimeouts
import com.jetbrains.rd.platform.util.getProject
import com.jetbrains.rd.platform.util.callWithCancellation
import com.jetbrains.rd.ui.icons.fromModel
import com.jetbrains.rdclient.util.idea.callSynchronously
import com.jetbrains.rider.model.RdCallHierarchySessionStartArgs
import com.jetbrains.rider.model.callHierarchyModel
import com.jetbrains.rider.projectView.solution
import com.jetbrains.rider.protocol.protocol

class RiderCallHierarchyProvider : HierarchyProvider {

    override fun getTarget(dataContext: DataContext): PsiElement? {
        // Feature gate: with the registry flag off, no target is offered at all.
        if (!Registry.`is`("rd.enable.call.hierarchy", false)) return null
        val project = dataContext.getProject() ?: return null

        // The whole data context is converted to a model so the other side decides what element
        // the action applies to.
        val list = RdDataContextManager.createDataContextModel(dataContext)
        val args = RdCallHierarchySessionStartArgs(list)

        val model = project.solution.callHierarchyModel
        // On the UI thread the call blocks with a long-running timeout; off it, the call is made
        // cancellable instead.
        val session = if (application.isDispatchThread)
            model.startNewSession.callSynchronously(args, project.protocol, timeouts = RpcTimeouts.longRunning)
        else
            model.startNewSession.callWithCancellation(args)

        // No session means there is nothing to show, so there is no hierarchy target.
        if (session == null) return null

        val root = session.rootElement

        return RiderCallHierarchyElement(
            project,
            session,
            root,
            root.icon?.fromModel()
        )
    }

    override fun createHierarchyBrowser(target: PsiElement): HierarchyBrowser {
        // The cast relies on the target having come from getTarget.
        val element = target as RiderCallHierarchyElement
        return RiderCallHierarchyBrowser(element.project, target, element.sessionModel)
    }

    /**
     * Every activation of this browser resets it to the callers view.
     */
    override fun browserActivated(hierarchyBrowser: HierarchyBrowser) {
        if (hierarchyBrowser is RiderCallHierarchyBrowser)
            hierarchyBrowser.changeView(CallHierarchyBrowserBase.getCallerType())
    }
}
