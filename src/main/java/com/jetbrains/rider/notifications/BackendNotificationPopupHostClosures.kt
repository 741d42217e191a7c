package com.jetbrains.rider.notifications

import com.intellij.notification.Notification
import com.intellij.notification.NotificationAction
import com.intellij.notification.NotificationType
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.client.ClientAppSession
import com.intellij.openapi.options.ShowSettingsUtil
import com.jetbrains.rider.model.NotificationPopupModelResult
import com.jetbrains.rider.model.RdNotificationSeverity
import com.jetbrains.rider.protocol.projectSessionOrNull

/** The notification type a backend severity is shown with. */
internal fun getAsNotificationType(severity: RdNotificationSeverity): NotificationType = when (severity) {
  RdNotificationSeverity.Info -> NotificationType.INFORMATION
  RdNotificationSeverity.Warning -> NotificationType.WARNING
  RdNotificationSeverity.Error -> NotificationType.ERROR
}

/** The notification's execute command: tells the backend and closes the notification. */
internal class BackendNotificationPopupHostExtensionCreatedClosure1x1x2x1(title: String, private val result: NotificationPopupModelResult) :
  NotificationAction(title) {
  override fun actionPerformed(e: AnActionEvent, notification: Notification) {
    result.onExecuteCommand.fire(Unit)
    notification.expire()
  }
}

/** The notification's dismiss command: tells the backend and closes the notification. */
internal class BackendNotificationPopupHostExtensionCreatedClosure1x1x3x1(title: String, private val result: NotificationPopupModelResult) :
  NotificationAction(title) {
  override fun actionPerformed(e: AnActionEvent, notification: Notification) {
    result.onDismissCommand.fire(Unit)
    notification.expire()
  }
}

/** An additional command of the notification: tells the backend its index and closes the notification. */
internal class BackendNotificationPopupHostExtensionCreatedClosure1x1x4x1(
  title: String,
  private val result: NotificationPopupModelResult,
  private val index: Int,
) : NotificationAction(title) {
  override fun actionPerformed(e: AnActionEvent, notification: Notification) {
    result.onAdditionalAction.fire(index)
    notification.expire()
  }
}

/** Opens the settings page the backend named, in the session's project (if any); the notification stays. */
internal class BackendNotificationPopupHostExtensionCreatedClosure1x1x5x1(
  private val session: ClientAppSession,
  private val settingsPageId: String,
  title: String,
) : NotificationAction(title) {
  override fun actionPerformed(e: AnActionEvent, notification: Notification) {
    ShowSettingsUtil.getInstance().showSettingsDialog(session.projectSessionOrNull?.project, settingsPageId)
  }
}
