/*
 * Runs a notification popup end to end over a pair of connected protocol endpoints. On its
 * scheduler, the back side starts showNotificationPopup with a warning model that has two command
 * labels and one additional action, and the host shows it as an IDE notification. When the call's
 * result arrives, the back side subscribes to its two signals and then counts down a latch, so the
 * click happens only once listeners are in place. Choosing the third action must come back as the
 * additional-action signal with index 0, and the notification must then expire.
 */
package com.jetbrains.rider.notifications

import com.intellij.notification.Notification
import com.intellij.notification.NotificationAction
import com.intellij.notification.NotificationType
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.DataContext
import com.jetbrains.rd.framework.RdTaskResult
import com.jetbrains.rd.protocol.ProtocolExtListenerManager
import com.jetbrains.resharper.model.ProtocolPair
import com.jetbrains.resharper.model.awaitTrue
import com.jetbrains.rider.model.NotificationPopupModel
import com.jetbrains.rider.model.RdNotificationSeverity
import com.jetbrains.rider.model.rdShellModel
import com.jetbrains.rider.protocol.protocolHost
import com.jetbrains.rider.settings.projectOver
import com.jetbrains.rider.settings.startHost
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.nio.file.Path
import java.util.concurrent.CountDownLatch
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

/** A notification the backend asks for is shown with its commands; the one the user chooses goes back to the backend. */
class BackendNotificationPopupHostTest {
  @TempDir
  lateinit var sandbox: Path

  @Test
  fun `the backend's notification shows its commands and tells the backend the one chosen`() {
    val launcher = startHost(sandbox)
    ProtocolPair().use { pair ->
      val project = launcher.projectOver(pair.front, sandbox.resolve("App.sln"))
      // Ties the pair's front endpoint to the project's protocol session for the pair's lifetime.
      ProtocolExtListenerManager(pair.lifetime, project.protocolHost.session, pair.front, "test")
      // Signals fire on the back scheduler's thread, so a blocking queue hands what was chosen to
      // the test thread.
      val chosen = LinkedBlockingQueue<String>()
      val listening = CountDownLatch(1)
      val model = NotificationPopupModel("Restore", "Packages are missing", RdNotificationSeverity.Warning, false, false,
                                         "Restore now", "Ignore", listOf("Details"), null)
      pair.back.scheduler.queue {
        pair.back.rdShellModel.showNotificationPopup.start(pair.lifetime, model).result.advise(pair.lifetime) { answer ->
          val result = (answer as RdTaskResult.Success).value
          result.onExecuteCommand.advise(pair.lifetime) { chosen.add("execute") }
          result.onAdditionalAction.advise(pair.lifetime) { chosen.add("additional $it") }
          listening.countDown()
        }
      }
      assertTrue(listening.await(10, TimeUnit.SECONDS))
      // single fails if no shown notification, or more than one, has the title Restore.
      val notification = Notification.getShown().single { it.title == "Restore" }
      assertEquals(NotificationType.WARNING, notification.type)
      // The two command labels come first and the additional actions follow in list order, so
      // "Details" is action 2.
      assertEquals(listOf("Restore now", "Ignore", "Details"), notification.actions.map { it.templatePresentation.text })

      // The data context answers null for every key; the notification itself is passed to
      // actionPerformed as its second argument.
      val event = AnActionEvent.createFromDataContext("test", notification.actions[2].templatePresentation.clone(), DataContext { null })
      (notification.actions[2] as NotificationAction).actionPerformed(event, notification)
      // Index 0 is the position of "Details" in the model's additional actions list, even though
      // it is the third action shown.
      assertEquals("additional 0", chosen.poll(10, TimeUnit.SECONDS))
      // awaitTrue polls until choosing the action has expired the notification.
      awaitTrue("the notification closed") { notification.isExpired }
    }
    launcher.quit()
  }
}
