/*
 * Connects two protocols over a real loopback socket, the front end listening on a free port and
 * the backend connecting as a client, each on its own scheduler thread. State and an endpoint
 * handler set on the front end before the backend exists reach the backend once it connects, and
 * the backend's call is answered. Every part ends when the shared lifetime is terminated after the
 * test.
 */
package com.jetbrains.resharper.model

import com.jetbrains.rd.framework.IdKind
import com.jetbrains.rd.framework.Identities
import com.jetbrains.rd.framework.Protocol
import com.jetbrains.rd.framework.Serializers
import com.jetbrains.rd.framework.SocketWire
import com.jetbrains.rd.util.lifetime.LifetimeDefinition
import com.jetbrains.rd.util.threading.SingleThreadScheduler
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class LoopbackSocketTest {
  private val lifetime = LifetimeDefinition()

  @AfterEach
  fun close() = lifetime.terminate()

  @Test
  fun `models talk across a loopback socket, the front end listening and the backend connecting`() {
    val frontScheduler = SingleThreadScheduler(lifetime, "front")
    val server = SocketWire.Server(lifetime, frontScheduler, null, "FrontendToBackend")
    // Client ids here and Server ids on the backend keep the ids made by each side apart.
    val front = Protocol("front", Serializers(), Identities(IdKind.Client), frontScheduler, server, lifetime)
    // Set before any backend exists; it must still arrive once the connection is made.
    front.externalServicesState.pathToProject.set("/work/App.sln")
    front.dataGripSqlModel.getLexerHighlighting.set { args -> listOf(SqlSyntaxHighlightingResultItem(null, RdTextRange(0, args.text.length), "kw")) }

    val backScheduler = SingleThreadScheduler(lifetime, "back")
    val back = Protocol("back", Serializers(), Identities(IdKind.Server), backScheduler,
      SocketWire.Client(lifetime, backScheduler, server.port, "BackendToFrontend"), lifetime)
    awaitTrue("the path reaches the backend") { back.externalServicesState.pathToProject.value == "/work/App.sln" }
    // The range end 6 is the length of "select"; the handler sets the dialect to null and the id
    // to "kw" instead of echoing them.
    val result = back.dataGripSqlModel.getLexerHighlighting.asCall().sync(SqlBasicRequestArgs("q", "Oracle", "select"))
    assertEquals(listOf(SqlSyntaxHighlightingResultItem(null, RdTextRange(0, 6), "kw")), result)
    // Polled because each side's connected flag is updated on its own thread.
    awaitTrue("both sides see the connection") { server.connected.value && back.wire.connected.value }
  }
}
