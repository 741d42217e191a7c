package com.jetbrains.resharper.model

import com.jetbrains.rd.framework.IRdCall
import com.jetbrains.rd.framework.IRdEndpoint
import com.jetbrains.rd.framework.IdKind
import com.jetbrains.rd.framework.Identities
import com.jetbrains.rd.framework.InProcessWire
import com.jetbrains.rd.framework.Protocol
import com.jetbrains.rd.framework.Serializers
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.lifetime.LifetimeDefinition
import com.jetbrains.rd.util.reactive.IScheduler
import com.jetbrains.rd.util.threading.SingleThreadScheduler
import org.junit.jupiter.api.Assertions.fail

/** Two protocols in this JVM joined by a wire, each with its own scheduler thread: the front end's and the backend's side. */
class ProtocolPair(frontScheduler: (Lifetime) -> IScheduler = { SingleThreadScheduler(it, "front") }) : AutoCloseable {
  val lifetime = LifetimeDefinition()
  private val wires = InProcessWire.pair()
  val front = Protocol("front", Serializers(), Identities(IdKind.Client), frontScheduler(lifetime), wires.first, lifetime)
  val back = Protocol("back", Serializers(), Identities(IdKind.Server), SingleThreadScheduler(lifetime, "back"), wires.second, lifetime)

  override fun close() = lifetime.terminate()
}

/** Waits up to twenty seconds for [condition] (CI runs on a loaded machine). */
fun awaitTrue(what: String, condition: () -> Boolean) {
  val end = System.currentTimeMillis() + 20000
  while (!condition()) {
    if (System.currentTimeMillis() > end) fail<Unit>("timed out waiting for: $what")
    Thread.sleep(5)
  }
}

/** The models expose calls the front end answers as endpoints; the backend's side calls them. */
@Suppress("UNCHECKED_CAST")
fun <TReq, TRes> IRdEndpoint<TReq, TRes>.asCall() = this as IRdCall<TReq, TRes>

/** The models expose calls the other side answers as calls; a test answers them there. */
@Suppress("UNCHECKED_CAST")
fun <TReq, TRes> IRdCall<TReq, TRes>.asEndpoint() = this as IRdEndpoint<TReq, TRes>
