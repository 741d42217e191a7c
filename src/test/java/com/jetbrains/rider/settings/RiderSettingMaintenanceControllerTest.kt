/*
 * The back side's test model records each setSettings call as one list. It answers getSettingValue
 * with the last entry for the key across all recorded calls. One plain setSetting followed by a
 * suspending group that holds a nested group must produce two calls: first the single entry, then
 * all three grouped entries in the order they were set.
 */
package com.jetbrains.rider.settings

import com.jetbrains.resharper.model.ProtocolPair
import com.jetbrains.resharper.model.asEndpoint
import com.jetbrains.rider.model.RdTestSettingsEntry
import com.jetbrains.rider.model.riderTestModel
import com.jetbrains.rider.protocol.protocolHost
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.nio.file.Path
import java.util.Collections

class RiderSettingMaintenanceControllerTest {
  @TempDir
  lateinit var sandbox: Path

  @Test
  fun `settings set by tests reach the backend, those of a group in one call`() {
    val launcher = startHost(sandbox)
    ProtocolPair().use { pair ->
      val project = launcher.projectOver(pair.front, sandbox.resolve("App.sln"))
      // Both the endpoint handler and the test thread touch this list, so it is synchronized.
      val calls = Collections.synchronizedList(ArrayList<List<RdTestSettingsEntry>>())
      pair.back.riderTestModel.setSettings.asEndpoint().set { entries -> calls.add(entries) }
      // last throws if no recorded call carried the key; when several did, the latest value wins.
      pair.back.riderTestModel.getSettingValue.asEndpoint().set { key -> calls.flatten().last { it.key == key }.value }
      val controller = RiderSettingMaintenanceController.getInstance(project.protocolHost.session)

      controller.setSetting("A/One", "1")
      runBlocking {
        // The whole group, including the nested one, must finish within 60 seconds.
        withTimeout(60_000) {
          controller.groupSettingChangesSuspending {
            controller.setSettingSuspending("A/Two", "2")
            // a helper that opens a group of its own joins this one
            controller.groupSettingChangesSuspending { controller.setSettingSuspending("A/Four", "4") }
            controller.setSettingSuspending("A/Three", "3")
          }
        }
      }

      assertEquals(listOf(listOf(RdTestSettingsEntry("A/One", "1")),
                          listOf(RdTestSettingsEntry("A/Two", "2"), RdTestSettingsEntry("A/Four", "4"), RdTestSettingsEntry("A/Three", "3"))), calls)
      // The handler above answers this from the recorded calls.
      assertEquals("3", controller.getSettingValue("A/Three"))
    }
    launcher.quit()
  }
}
