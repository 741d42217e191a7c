// Stand-in for the host platform's Notifications: the bus that shows a notification (printed in this host).
package com.intellij.notification

import com.intellij.openapi.project.Project

interface Notifications {
  fun notify(notification: Notification)

  object Bus {
    @JvmStatic
    @JvmOverloads
    fun notify(notification: Notification, project: Project? = null) = notification.notify(project)
  }
}
