// Stand-in for the RPC framework's wire: messages to entity ids, delivered on each entity's scheduler.
package com.jetbrains.rd.framework

import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.lifetime.isAlive
import com.jetbrains.rd.util.reactive.IPropertyView
import com.jetbrains.rd.util.reactive.IScheduler
import com.jetbrains.rd.util.reactive.Property

/** Something the wire delivers messages to: the messages sent to [rdid], run on [wireScheduler]. */
interface IRdWireable {
  val rdid: RdId
  val wireScheduler: IScheduler
  fun onWireReceived(buffer: AbstractBuffer)
}

interface IWire {
  val connected: IPropertyView<Boolean>
  /** Sends what [writer] writes to the entity [id] on the other side. */
  fun send(id: RdId, writer: (AbstractBuffer) -> Unit)
  /** Delivers the messages for [entity]'s id to it until [lifetime] ends, those that came before included. */
  fun advise(lifetime: Lifetime, entity: IRdWireable)
}

interface IWireWithDelayedDelivery : IWire {
  /** Until this is called, incoming messages are held back. */
  fun startDeliveringMessages()
}

/** A wire's bookkeeping: held-back messages, subscribers by id, messages for ids nobody listens to yet. */
abstract class WireBase : IWireWithDelayedDelivery {
  override val connected = Property(false)
  private val lock = Any()
  private var delivering = false
  private val heldBack = ArrayList<ByteArray>()
  private val subscribers = HashMap<RdId, IRdWireable>()
  private val unclaimed = HashMap<RdId, MutableList<ByteArray>>()

  /** Puts one message (id then payload) on the transport. */
  protected abstract fun sendBytes(message: ByteArray)

  override fun send(id: RdId, writer: (AbstractBuffer) -> Unit) {
    val buffer = UnsafeBuffer()
    id.write(buffer)
    writer(buffer)
    sendBytes(buffer.getArray())
  }

  /** Called by the transport with each message that arrives. */
  protected fun receive(message: ByteArray) {
    synchronized(lock) {
      if (!delivering) {
        heldBack.add(message)
        return
      }
      dispatch(message)
    }
  }

  private fun dispatch(message: ByteArray) {
    val id = RdId.read(UnsafeBuffer(message, message.size))
    val entity = subscribers[id]
    if (entity == null) {
      unclaimed.getOrPut(id) { ArrayList() }.add(message)
      return
    }
    deliver(entity, message)
  }

  private fun deliver(entity: IRdWireable, message: ByteArray) {
    entity.wireScheduler.queue {
      // a message that comes after its entity was unbound (its lifetime ended) is dropped
      if ((entity as? com.jetbrains.rd.framework.base.RdBindableBase)?.isBound == false) return@queue
      val buffer = UnsafeBuffer(message, message.size)
      buffer.position = 8
      entity.onWireReceived(buffer)
    }
  }

  override fun startDeliveringMessages() {
    synchronized(lock) {
      if (delivering) return
      delivering = true
      heldBack.forEach(::dispatch)
      heldBack.clear()
    }
  }

  override fun advise(lifetime: Lifetime, entity: IRdWireable) {
    if (!lifetime.isAlive) return
    synchronized(lock) {
      subscribers[entity.rdid] = entity
      unclaimed.remove(entity.rdid)?.forEach { deliver(entity, it) }
    }
    lifetime.onTermination {
      synchronized(lock) { if (subscribers[entity.rdid] === entity) subscribers.remove(entity.rdid) }
    }
  }
}

/** Two wires in one process, each delivering what the other sends. For protocols that talk inside one JVM (tests). */
class InProcessWire private constructor() : WireBase() {
  private lateinit var other: InProcessWire

  override fun sendBytes(message: ByteArray) = other.receive(message)

  companion object {
    fun pair(): Pair<InProcessWire, InProcessWire> {
      val a = InProcessWire()
      val b = InProcessWire()
      a.other = b
      b.other = a
      a.connected.set(true)
      b.connected.set(true)
      return a to b
    }
  }
}
