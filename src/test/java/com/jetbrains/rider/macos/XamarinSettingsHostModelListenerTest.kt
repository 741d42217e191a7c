/*
 * Starts a host in unit-test mode on a JVM reporting Mac OS X, joins it as a client session to an
 * in-process protocol pair, and creates XamarinSettingsHostModelListener from the class its
 * rootExtListener extension names. The back side then sets xcodeCustomPath twice. A padded .app
 * path with a trailing slash must select its Developer folder, and a path with no Xcode must leave
 * that choice unchanged. Each side's model is touched only through that side's scheduler.
 */
package com.jetbrains.rider.macos

import com.intellij.codeWithMe.ClientId
import com.intellij.idea.HostLauncher
import com.intellij.openapi.client.ClientSessionsManager
import com.intellij.openapi.extensions.impl.ExtensionsAreaImpl
import com.jetbrains.cidr.xcode.XcodeSettings
import com.jetbrains.cidr.xcode.model.XcodeTestProjects
import com.jetbrains.rdclient.client.createAppSession
import com.jetbrains.resharper.model.ProtocolPair
import com.jetbrains.resharper.model.awaitTrue
import com.jetbrains.rider.model.xamarinSettingsHostModel
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.io.ByteArrayOutputStream
import java.io.PrintStream
import java.nio.file.Path
import java.util.concurrent.CompletableFuture
import java.util.concurrent.TimeUnit

/** The Xcode the backend's Xamarin settings name becomes the toolkit's Xcode on a Mac. */
class XamarinSettingsHostModelListenerTest {
  @TempDir
  lateinit var sandbox: Path

  @Test
  fun `the backend's Xcode path switches the Xcode in use, and a path with no Xcode is ignored`() {
    // the listener works on macOS only; this JVM runs this test class alone
    System.setProperty("os.name", "Mac OS X")
    // Both paths are set before start so the host's settings live in the sandbox.
    System.setProperty("idea.config.path", sandbox.resolve("config").toString())
    System.setProperty("idea.system.path", sandbox.resolve("system").toString())
    val xcodeApp = XcodeTestProjects.copy("../FakeXcode", sandbox.resolve("FakeXcode")).resolve("Xcode.app")
    val launcher = HostLauncher(PrintStream(ByteArrayOutputStream(), true), unitTestMode = true)
    launcher.start(listOf("update"))
    try {
      ProtocolPair().use { pair ->
        val appSession = createAppSession(ClientId("backend"), launcher.application, pair.front).apply { registerComponents() }
        ClientSessionsManager.getInstance().registerSession(launcher.application, appSession)
        // single fails unless exactly one entry names this listener's class.
        val entry = ExtensionsAreaImpl.of(launcher.application).entries("com.intellij.rdclient.rootExtListener")
          .single { it.attributes["implementation"] == XamarinSettingsHostModelListener::class.java.name }
        val listener = launcher.application.instantiate(Class.forName(entry.attributes["implementation"])) as XamarinSettingsHostModelListener
        // extensionCreated is posted to the front scheduler, the thread the front model is used
        // on.
        pair.front.scheduler.invokeOrQueue { listener.extensionCreated(pair.lifetime, appSession, pair.front.xamarinSettingsHostModel) }

        val back = pair.back.xamarinSettingsHostModel
        // Spaces around the path and a trailing slash are given, yet the expected choice is still
        // the app's Contents/Developer folder.
        pair.back.scheduler.invokeOrQueue { back.xcodeCustomPath.set(" $xcodeApp/ ") }
        val developer = xcodeApp.resolve("Contents/Developer").toString()
        awaitTrue("the Xcode switched") { XcodeSettings.getInstance().selectedXcodeBasePath == developer }
        // Points at a path under the sandbox where no Xcode was written.
        pair.back.scheduler.invokeOrQueue { back.xcodeCustomPath.set(sandbox.resolve("None.app").toString()) }
        // A pause so the value can cross to the front side before the task below is queued.
        Thread.sleep(300)
        // what the front end's protocol thread had to do is done
        CompletableFuture<Unit>().also { done -> pair.front.scheduler.queue { done.complete(Unit) } }.get(10, TimeUnit.SECONDS)
        // The path with no Xcode is ignored, so the earlier Developer folder stays selected.
        assertEquals(developer, XcodeSettings.getInstance().selectedXcodeBasePath)
      }
    }
    finally {
      // Quit in finally so a failed wait still stops the host.
      launcher.quit()
    }
  }
}
