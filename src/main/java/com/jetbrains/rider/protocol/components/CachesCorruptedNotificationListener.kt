package com.jetbrains.rider.protocol.components

import com.intellij.notification.Notification
import com.intellij.notification.NotificationListener
import com.intellij.openapi.application.ex.ApplicationManagerEx
import com.jetbrains.rider.protocol.ReSharperProcessBase
import javax.swing.event.HyperlinkEvent

/**
 * The link of the corrupted-caches notification: the backend's caches are wiped on the next start,
 * and the IDE restarts.
 */
class CachesCorruptedNotificationListener : NotificationListener {
  override fun hyperlinkUpdate(notification: Notification, event: HyperlinkEvent) {
    if (event.eventType != HyperlinkEvent.EventType.ACTIVATED) return
    notification.expire()
    ReSharperProcessBase.invalidateCachesOnNextRiderStart()
    ApplicationManagerEx.getApplicationEx().restart(true)
  }
}
