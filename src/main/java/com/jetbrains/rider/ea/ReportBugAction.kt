/*
 * Lets the user report a bug from an open project. A coroutine asks on the EDT whether logs may be
 * uploaded, then either uploads logs and opens the issue page or opens the page alone.
 */
package com.jetbrains.rider.ea

import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.remoting.ActionRemoteBehaviorSpecification
import com.intellij.openapi.application.EDT
import com.intellij.openapi.project.DumbAware
import com.intellij.openapi.project.Project
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

private class ReportBugAction : AnAction(), DumbAware, ActionRemoteBehaviorSpecification.Disabled {

    override fun actionPerformed(e: AnActionEvent) {
        // Without a project there is nothing to report against, so the action does nothing.
        val project = e.project ?: return
        // Launching in the project's scope lets actionPerformed return at once while the dialog
        // and upload run later.
        ScopeProvider.get(project).launch {
            if (getLogsConfirmation(project)) RiderSubmitFeedbackUtil.uploadLogsAndOpenCreateIssuePage(project)
            else RiderSubmitFeedbackUtil.openCreateIssuePage(project, null)
        }
    }

    // Asks the user on the EDT whether logs may be uploaded.
    private suspend fun getLogsConfirmation(project: Project): Boolean =
        withContext(Dispatchers.EDT, ReportBugActionGetLogsConfirmationClosure2(project))

}
