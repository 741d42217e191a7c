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
  private val unclaimed = HashMap<RdId, MutableList<Pair<Long, ByteArray>>>()
  /** How many messages were dispatched: each message's number tells which came first. */
  private var dispatched = 0L
  /** Messages that waited for an entity bound on its scheduler's thread: heard there before the messages that came after them. */
  private val early = ArrayList<Triple<Long, IScheduler, () -> Unit>>()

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
    val number = ++dispatched
    val entity = subscribers[id]
    if (entity == null) {
      unclaimed.getOrPut(id) { ArrayList() }.add(number to message)
      return
    }
    deliver(entity, number, message)
  }

  private fun deliver(entity: IRdWireable, number: Long, message: ByteArray) {
    val scheduler = entity.wireScheduler
    scheduler.queue {
      hearEarly(scheduler, number)
      hear(entity, message)
    }
  }

  /** Hears, on [scheduler], the early messages for its entities that came before message [number]. */
  private fun hearEarly(scheduler: IScheduler, number: Long) {
    while (true) {
      val heard = synchronized(lock) {
        val i = early.indexOfFirst { it.first < number && it.second === scheduler }
        if (i < 0) return
        early.removeAt(i)
      }
      heard.third()
    }
  }

  private fun hear(entity: IRdWireable, message: ByteArray) {
    // an entity unbound before its message's turn (its parent was removed meanwhile) hears it no more
    if (synchronized(lock) { subscribers[entity.rdid] !== entity }) return
    val buffer = UnsafeBuffer(message, message.size)
    buffer.position = 8
    entity.onWireReceived(buffer)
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
      val held = unclaimed.remove(entity.rdid).orEmpty()
      val scheduler = entity.wireScheduler
      // bound on its scheduler's thread (while it hears a message that binds it): the messages it waited for are heard in
      // their turn, before those that came after them, already queued; bound elsewhere, after those queued
      if (held.isNotEmpty() && scheduler.isActive) {
        early.addAll(held.map { (number, message) -> Triple(number, scheduler) { hear(entity, message) } })
        early.sortBy { it.first }
        scheduler.queue { hearEarly(scheduler, Long.MAX_VALUE) }
      }
      else held.forEach { (number, message) -> deliver(entity, number, message) }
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
