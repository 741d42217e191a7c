/*
 * Sets the proxy settings model's properties on the front protocol of an in-process pair and polls
 * until the back protocol shows them, including a port reset to null.
 */
package com.jetbrains.resharper.model

import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Test

class ProxySettingsModelTest {
  /**
   * A new pair for each test instance; close() after each test ends its lifetime and both
   * schedulers.
   */
  private val pair = ProtocolPair()

  @AfterEach
  fun close() = pair.close()

  @Test
  fun `proxy settings set on the front end reach the backend, a cleared port as null`() {
    val front = pair.front.proxySettingsModel
    val back = pair.back.proxySettingsModel
    front.enabled.set(true)
    front.host.set("proxy.local")
    front.port.set(3128)
    front.username.set("user")
    awaitTrue("the settings reach the backend") {
      back.enabled.valueOrNull == true && back.host.value == "proxy.local" && back.port.value == 3128 && back.username.value == "user"
    }
    front.port.set(null)
    front.enabled.set(false)
    // Both values are checked so the wait ends only once the later changes have arrived too.
    awaitTrue("the cleared port reaches the backend") { back.port.value == null && back.enabled.valueOrNull == false }
  }
}
