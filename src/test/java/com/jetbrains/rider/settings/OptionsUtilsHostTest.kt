/*
 * Checks that a settings page id fired by the backend is shown by the host. The console input is
 * preset to a single cancel line, so the dialog answers itself and closes. The test builds its own
 * in-process protocol pair: the front side dispatches through RdDispatcher on the application, and
 * the back side runs on a single thread of its own. The back side fires openPage on its scheduler,
 * and the printed page is then searched for the prompt and two labels.
 */
package com.jetbrains.rider.settings

import com.intellij.idea.HostConsole
import com.intellij.idea.HostLauncher
import com.intellij.openapi.options.ShowSettingsUtil
import com.intellij.openapi.project.Project
import com.intellij.openapi.project.impl.ProjectImpl
import com.intellij.openapi.util.Disposer
import com.jetbrains.rd.framework.IProtocol
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.reactive.IPropertyView
import com.jetbrains.rd.util.reactive.Property
import com.jetbrains.rd.framework.IdKind
import com.jetbrains.rd.framework.Identities
import com.jetbrains.rd.framework.InProcessWire
import com.jetbrains.rd.framework.Protocol
import com.jetbrains.rd.framework.Serializers
import com.jetbrains.rd.util.lifetime.LifetimeDefinition
import com.jetbrains.rd.util.threading.SingleThreadScheduler
import com.jetbrains.rdclient.protocol.RdDispatcher
import com.jetbrains.resharper.model.awaitTrue
import com.jetbrains.rider.model.optionsUtils
import com.jetbrains.rider.protocol.IProtocolHost
import com.jetbrains.rider.protocol.ProtocolKeys
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.io.BufferedReader
import java.io.ByteArrayOutputStream
import java.io.PrintStream
import java.io.StringReader
import java.nio.file.Path

class OptionsUtilsHostTest {
  @TempDir
  lateinit var sandbox: Path

  @Test
  fun `the backend opens a settings page by its id`() {
    val out = ByteArrayOutputStream()
    HostConsole.output = PrintStream(out, true)
    // The one line cancel answers the dialog's prompt, so it closes with no changes.
    HostConsole.input = BufferedReader(StringReader("cancel\n"))
    val launcher = startHost(sandbox)
    assertTrue(ShowSettingsUtil.getInstance() is RiderShowSettingsUtilImpl)
    // Both protocols are bound to this lifetime, and the finally block terminates it even if an
    // assertion fails.
    val lifetime = LifetimeDefinition()
    try {
      // the front end's protocol runs its work on the UI thread, as in the program
      val wires = InProcessWire.pair()
      // The front and back protocols use different id kinds (Client and Server), so the ids each
      // side creates do not collide.
      val front = Protocol("front", Serializers(), Identities(IdKind.Client), RdDispatcher(launcher.application, lifetime), wires.first, lifetime)
      val back = Protocol("back", Serializers(), Identities(IdKind.Server), SingleThreadScheduler(lifetime, "back"), wires.second, lifetime)
      launcher.projectOver(front, sandbox.resolve("App.sln"))

      // The fire is queued on the back scheduler, so it runs on that protocol's own thread.
      back.scheduler.queue { back.optionsUtils.openPage.fire("editor.preferences.folding") }
      // This prompt is printed once the page is on the console, and it is taken as the sign that
      // the page was shown.
      awaitTrue("the page shown and closed") { out.toString().contains("ok, cancel or <number> [value]: ") }
      val text = out.toString()
      // The page's title and its .NET languages entry must both be in the printed page.
      assertTrue(text.contains("Code Folding"), text)
      assertTrue(text.contains(".NET languages"), text)
    }
    finally {
      lifetime.terminate()
    }
    launcher.quit()
  }
}
