/*
 * Checks that the platform's inlay hints switch for a project reads and writes the backend's
 * inlayHintsEnabled setting in both directions. A host is started in the sandbox and a project is
 * bound to the front end of a protocol pair. The switch is then turned off from the host side and
 * turned back on from the backend side.
 */
package com.jetbrains.rider.inlayHints

import com.intellij.codeInsight.hints.InlayHintsSwitch
import com.intellij.openapi.components.service
import com.jetbrains.rd.ide.model.settingsModel
import com.jetbrains.resharper.model.ProtocolPair
import com.jetbrains.resharper.model.awaitTrue
import com.jetbrains.rider.settings.projectOver
import com.jetbrains.rider.settings.startHost
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.nio.file.Path

/** The host's inlay switch of a solution is the backend's setting: turned off here it goes to the backend, turned on there it reads on. */
class RiderInlayHintsSwitchTest {
  @TempDir
  lateinit var sandbox: Path

  @Test
  fun `the inlay switch writes and reads the backend's setting`() {
    val launcher = startHost(sandbox)
    ProtocolPair().use { pair ->
      val project = launcher.projectOver(pair.front, sandbox.resolve("App.sln"))
      val switch = service<InlayHintsSwitch>()
      // The switch starts on, so the later write of off is a change that the backend has to
      // receive.
      assertTrue(switch.isEnabled(project))

      switch.setEnabled(project, false)
      awaitTrue("off on the backend") { pair.back.settingsModel.inlayHintsEnabled.valueOrNull == false }
      // The change is made on the backend's own scheduler, and the host's switch must then read it
      // as on.
      pair.back.scheduler.queue { pair.back.settingsModel.inlayHintsEnabled.set(true) }
      awaitTrue("on again from the backend") { switch.isEnabled(project) }
    }
    launcher.quit()
  }
}
