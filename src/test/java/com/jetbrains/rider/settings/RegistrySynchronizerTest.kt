/*
 * Opens a project over the front side of a protocol pair and starts the root extension listeners
 * for its session. The back side's settings model then acts as the backend. It calls
 * initRegistrySynchronization and watches the registry property for one key, first at its default
 * and then at a value set through Registry.
 */
package com.jetbrains.rider.settings

import com.intellij.openapi.util.registry.Registry
import com.jetbrains.rd.protocol.ProtocolExtListenerManager
import com.jetbrains.resharper.model.ProtocolPair
import com.jetbrains.resharper.model.awaitTrue
import com.jetbrains.rider.model.dialog.RegistryPair
import com.jetbrains.rider.model.dialog.getRiderSettingsModel
import com.jetbrains.rider.protocol.protocolHost
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.nio.file.Path

class RegistrySynchronizerTest {
  @TempDir
  lateinit var sandbox: Path

  @Test
  fun `the registry reaches the backend when it asks, and again after a change`() {
    val launcher = startHost(sandbox)
    ProtocolPair().use { pair ->
      val project = launcher.projectOver(pair.front, sandbox.resolve("App.sln"))
      // the root extension listeners the descriptor registers hear of the session's protocol
      ProtocolExtListenerManager(pair.lifetime, project.protocolHost.session, pair.front, "test")
      val backend = pair.back.getRiderSettingsModel()

      // sync blocks until the host answers the call, and only then is the registry property
      // polled.
      backend.initRegistrySynchronization.sync(Unit)
      awaitTrue("the registry on the backend") { backend.registry.valueOrNull?.contains(RegistryPair("dotnet.clr.stack.timeout", "5000")) == true }

      // The new value must reach the backend without another initRegistrySynchronization call.
      Registry.get("dotnet.clr.stack.timeout").setValue(7000)
      awaitTrue("the change on the backend") { backend.registry.valueOrNull?.contains(RegistryPair("dotnet.clr.stack.timeout", "7000")) == true }
    }
    launcher.quit()
  }
}
