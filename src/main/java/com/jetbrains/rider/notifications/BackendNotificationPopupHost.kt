/*
 * Serves the backend's showNotificationPopup call by building an IntelliJ Notification from each
 * NotificationPopupModel and showing it for the session's project. The returned task is completed
 * at once with a result object that is also handed to the actions, so later clicks are reported
 * through its signals. The popup expires when the call's lifetime ends.
 */
package com.jetbrains.rider.notifications

import com.intellij.notification.Notification
import com.intellij.openapi.client.ClientAppSession
import com.jetbrains.rd.framework.impl.RdTask
import com.jetbrains.rd.protocol.RootExtListener
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rider.model.NotificationPopupModel
import com.jetbrains.rider.model.NotificationPopupModelResult
import com.jetbrains.rider.model.RdShellModel
import com.jetbrains.rider.protocol.projectSessionOrNull
import com.jetbrains.rider.settings.RdClientDotnetBundle

class BackendNotificationPopupHost : RootExtListener<RdShellModel> {
    override fun extensionCreated(lifetime: Lifetime, session: ClientAppSession, model: RdShellModel) {
        // Registered once per extension, and each backend call brings its own lifetime lf, which
        // bounds that one popup.
        model.showNotificationPopup.set { lf, m ->
            showNotification(session, lf, m)
        }
    }

    private fun showNotification(
        session: ClientAppSession,
        lf: Lifetime,
        model: NotificationPopupModel
    ): RdTask<NotificationPopupModelResult> {
        val task = RdTask<NotificationPopupModelResult>()
        val result = NotificationPopupModelResult()
        // The task is completed before the popup exists, so the backend gets the result right away
        // and listens on its signals instead of waiting for user input.
        task.set(result)
        val notificationType = getAsNotificationType(model.rdNotificationSeverity)
        // The silent flag switches only the notification group id; title, body and actions are
        // built the same either way.
        val notificationTypeId = if (model.silent) "Backend log only notifications" else "Backend notifications"
        val notification = Notification(notificationTypeId, model.title, model.body, notificationType)

        if (model.hasHyperlink) {
            notification.setListener { _, _ ->
                result.onHyperLinkClick.fire(Unit)
            }
        }
        model.executeCommandTitle?.let {
            notification.addAction(BackendNotificationPopupHostExtensionCreatedClosure1x1x2x1(it, result))
        }
        model.dismissCommandTitle?.let {
            notification.addAction(BackendNotificationPopupHostExtensionCreatedClosure1x1x3x1(it, result))
        }
        // Each extra command gets its own action, given its position in the list and the shared
        // result.
        model.additionalActions?.forEachIndexed { index, command ->
            notification.addAction(BackendNotificationPopupHostExtensionCreatedClosure1x1x4x1(command, result, index))
        }
        model.openSettingsAction?.let {
            val title = RdClientDotnetBundle.message("open.settings.action.text")
            notification.addAction(BackendNotificationPopupHostExtensionCreatedClosure1x1x5x1(session, it, title))
        }
        // When the backend call ends or is cancelled, the popup is removed.
        lf.onTermination {
            notification.expire()
        }
        // Without a project session this is null, and the notification is not bound to any
        // project.
        val project = session.projectSessionOrNull?.project
        notification.notify(project)
        return task
    }
}
