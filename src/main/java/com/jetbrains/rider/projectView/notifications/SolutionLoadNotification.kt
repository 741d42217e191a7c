/*
 * Extension point for notifications shown once after a solution loads. Manager waits until the
 * workspace model has synced and the project model is ready, then asks each registered extension
 * to show its notification. Each extension is skipped when the boolean stored under its
 * settingName is true, which disableNotification sets.
 */
package com.jetbrains.rider.projectView.notifications

import com.intellij.ide.util.PropertiesComponent
import com.intellij.notification.Notification
import com.intellij.notification.Notifications
import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.openapi.project.Project
import com.jetbrains.rd.platform.util.idea.LifetimedService
import com.jetbrains.rd.util.reactive.whenTrue
import com.jetbrains.rider.model.riderSolutionLifecycle
import com.jetbrains.rider.projectView.solution
import com.jetbrains.rider.projectView.workspace.WorkspaceModelEvents

abstract class SolutionLoadNotification(val project: Project) {
    abstract val settingName: String
    /**
     * Returning null shows nothing for this load.
     */
    abstract fun createNotification(): Notification?

    companion object {
        val EP_NAME: ExtensionPointName<SolutionLoadNotification> =
            ExtensionPointName.create("com.intellij.solutionLoadNotification")
    }

    class Manager(project: Project) : LifetimedService() {
        init {
            // A nested lifetime lets both subscriptions be dropped while the service lifetime
            // stays alive.
            val epLifetimeDef = serviceLifetime.createNested()
            val epLifetime = epLifetimeDef.lifetime
            WorkspaceModelEvents.getInstance(project).synced
                .whenTrue(epLifetime) {
                    // This subscription is only made once the workspace model has synced, and it
                    // shares the nested lifetime.
                    project.solution.riderSolutionLifecycle.isProjectModelReady.whenTrue(epLifetime) {
                        // Terminate first so the notifications are shown only once
                        epLifetimeDef.terminate()
                        EP_NAME.getExtensions(project).forEach { it.showNotificationIfNeeded() }
                    }
                }

        }
    }

    fun showNotificationIfNeeded() {
        // A setting that was never stored reads as false, so the notification is shown.
        if (PropertiesComponent.getInstance(project).getBoolean(settingName))
            return

        val notification = createNotification() ?: return
        Notifications.Bus.notify(notification, project)
    }

    /**
     * Stores true under settingName, so later calls to showNotificationIfNeeded return early.
     */
    protected fun disableNotification()
    {
        PropertiesComponent.getInstance(project).setValue(settingName, true)
    }
}
