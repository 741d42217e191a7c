/*
 * On application start, posts a warning from the DotNetHeapVerifyNotifier notification group, but
 * only when the DOTNET_HeapVerify environment variable turns heap verification on.
 */
package com.jetbrains.rider.diagnostics

import com.intellij.ide.AppLifecycleListener
import com.intellij.notification.NotificationGroupManager
import com.intellij.notification.NotificationType

import kotlinx.coroutines.CoroutineScope

/**
 * Notifies user about DOTNET_HeapVerify being enabled.
 */
class DotNetHeapVerifyNotifier(val cs: CoroutineScope) : AppLifecycleListener {

  override fun appStarted() {
    if (!isHeapVerifyEnabled()) return

    var notification = NotificationGroupManager.getInstance()
      .getNotificationGroup("DotNetHeapVerifyNotifier")
      .createNotification(RdClientDotNetDiagnosticsBundle.message("notification.dot-net-heap-verification-enabled.title"),
                          RdClientDotNetDiagnosticsBundle.message("notification.dot-net-heap-verification-enabled.content"),
                          NotificationType.WARNING)
    // Passing null posts the notification without a project.
    notification.notify(null)
  }

  private fun isHeapVerifyEnabled(): Boolean {
    val value = System.getenv("DOTNET_HeapVerify")
    // Accepts "1" or "true" in any letter case; an unset variable gives null, which matches
    // neither.
    return value == "1" || "true".equals(value, ignoreCase = true)
  }
}
