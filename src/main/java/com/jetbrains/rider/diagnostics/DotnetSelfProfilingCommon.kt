/*
 * Shows IDE notifications about profiling snapshots through a notification group that is looked up
 * by id on first use. A successful capture produces an information notification whose expiring
 * action reveals the snapshot file in the system file manager. A failed capture produces an error
 * notification tied to whatever project the given state flow holds at that moment.
 */
package com.jetbrains.rider.diagnostics

import com.intellij.ide.actions.RevealFileAction
import com.intellij.notification.NotificationAction
import com.intellij.notification.NotificationGroup
import com.intellij.notification.NotificationGroupManager
import com.intellij.notification.NotificationType
import com.intellij.openapi.project.Project
import com.jetbrains.rider.settings.RdClientDotnetBundle
import kotlinx.coroutines.flow.StateFlow
import java.io.File

object DotnetSelfProfilingCommon {
  /**
   * The lookup is deferred until the first notification, so the group manager is queried only once
   * a notification is actually shown.
   */
  val notificationGroup: NotificationGroup by lazy { createNotificationGroup() }

  fun showSnapshotSavedNotification(snapshotLocation: File, project: Project?) {
    // The project may be null, in which case the notification is not bound to any project.
    notificationGroup.createNotification(
      RdClientDotnetBundle.message("snapshot.captured", snapshotLocation),
      NotificationType.INFORMATION
    ).addAction(
      NotificationAction.createSimpleExpiring(
        RdClientDotnetBundle.message(
          "snapshot.captured.open.in",
          RevealFileAction.getFileManagerName()
        )
      ) {
        openSnapshotFile(snapshotLocation)
      }
    ).notify(project)
  }

  /**
   * The flow's value is read once when the notification fires, so later project changes are not
   * followed.
   */
  fun notifyFailedToCaptureSnapshot(projectProperty: StateFlow<Project?>) {
    notificationGroup.createNotification(
      RdClientDotnetBundle.message("failed.to.capture.snapshot"),
      NotificationType.ERROR
    ).notify(projectProperty.value)
  }

  private fun createNotificationGroup() = NotificationGroupManager.getInstance()
    .getNotificationGroup("BackendProfiling")

  private fun openSnapshotFile(file: File) {
    RevealFileAction.openFile(file)
  }
}
