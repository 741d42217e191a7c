// Stand-in for the RPC framework's signal, set and map that carry their changes to the other side of a protocol.
package com.jetbrains.rd.framework.impl

import com.jetbrains.rd.framework.AbstractBuffer
import com.jetbrains.rd.framework.ISerializer
import com.jetbrains.rd.framework.RdId
import com.jetbrains.rd.framework.SerializationCtx
import com.jetbrains.rd.framework.base.IRdBindable
import com.jetbrains.rd.framework.base.RdReactiveBase
import com.jetbrains.rd.framework.base.withId
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.lifetime.LifetimeDefinition
import com.jetbrains.rd.util.reactive.AddRemove
import com.jetbrains.rd.util.reactive.IMutableViewableMap
import com.jetbrains.rd.util.reactive.IMutableViewableSet
import com.jetbrains.rd.util.reactive.ISignal
import com.jetbrains.rd.util.reactive.IViewableMap
import com.jetbrains.rd.util.reactive.Signal
import com.jetbrains.rd.util.reactive.ViewableMap
import com.jetbrains.rd.util.reactive.ViewableSet
import com.jetbrains.rd.util.string.PrettyPrinter

/** Fired on one side, fired on both: locally at once and, while bound, on the other side. */
class RdSignal<T>(val valueSerializer: ISerializer<T>) : RdReactiveBase(), ISignal<T> {
  private val local = Signal<T>()

  override fun fire(value: T) {
    if (isBound) sendToWire { valueSerializer.write(serializationContext, it, value) }
    local.fire(value)
  }

  override fun advise(lifetime: Lifetime, handler: (T) -> Unit) = local.advise(lifetime, handler)

  override fun onWireReceived(buffer: AbstractBuffer) = local.fire(valueSerializer.read(serializationContext, buffer))

  override fun print(printer: PrettyPrinter) = printer.print("RdSignal ($rdid)")

  override fun deepClone() = RdSignal(valueSerializer)
}

/** Changes on either side are applied on both; when it binds, a set sends what it already holds. */
class RdSet<T : Any> private constructor(val valueSerializer: ISerializer<T>, private val local: ViewableSet<T>) :
  RdReactiveBase(), IMutableViewableSet<T> by local {

  constructor(valueSerializer: ISerializer<T>) : this(valueSerializer, ViewableSet())

  @Volatile private var receivingThread: Thread? = null

  override fun init(lifetime: Lifetime) {
    local.advise(lifetime) { e ->
      if (receivingThread !== Thread.currentThread()) sendToWire {
        it.writeInt(e.kind.ordinal)
        valueSerializer.write(serializationContext, it, e.value)
      }
    }
    // the wire last: an entry that arrives from it while the ones held are sent is not sent back
    super.init(lifetime)
  }

  override fun onWireReceived(buffer: AbstractBuffer) {
    val kind = AddRemove.values()[buffer.readInt()]
    val value = valueSerializer.read(serializationContext, buffer)
    receivingThread = Thread.currentThread()
    try {
      if (kind == AddRemove.Add) local.add(value) else local.remove(value)
    } finally {
      receivingThread = null
    }
  }

  override fun print(printer: PrettyPrinter) = printer.print("RdSet $local")
  override fun toString() = "RdSet $local"
  override fun equals(other: Any?) = this === other
  override fun hashCode() = System.identityHashCode(this)

  override fun deepClone() = RdSet(valueSerializer).also { it.local.addAll(local) }

  companion object {
    /** A set inside a value goes as its id; its elements follow as changes once it binds. */
    fun <T : Any> read(ctx: SerializationCtx, buffer: AbstractBuffer, valueSerializer: ISerializer<T>): RdSet<T> =
      RdSet(valueSerializer).withId(RdId.read(buffer))

    fun <T : Any> write(ctx: SerializationCtx, buffer: AbstractBuffer, value: RdSet<T>) = value.rdid.write(buffer)
  }
}

/** Puts and removals on either side are applied on both; when it binds, a map sends what it already holds. */
class RdMap<K : Any, V : Any> private constructor(
  val keySerializer: ISerializer<K>,
  val valueSerializer: ISerializer<V>,
  private val local: ViewableMap<K, V>
) : RdReactiveBase(), IMutableViewableMap<K, V> by local {

  constructor(keySerializer: ISerializer<K>, valueSerializer: ISerializer<V>) : this(keySerializer, valueSerializer, ViewableMap())

  @Volatile private var receivingThread: Thread? = null

  override fun init(lifetime: Lifetime) {
    bindValues(lifetime)
    local.advise(lifetime) { e ->
      if (receivingThread !== Thread.currentThread()) sendToWire {
        val newValue = e.newValueOpt
        it.writeBoolean(newValue != null)
        keySerializer.write(serializationContext, it, e.key)
        if (newValue != null) valueSerializer.write(serializationContext, it, newValue)
      }
    }
    // the wire last: an entry that arrives from it while the ones held are sent is not sent back
    super.init(lifetime)
  }

  override fun onWireReceived(buffer: AbstractBuffer) {
    val isPut = buffer.readBoolean()
    val key = keySerializer.read(serializationContext, buffer)
    val value = if (isPut) valueSerializer.read(serializationContext, buffer) else null
    receivingThread = Thread.currentThread()
    try {
      if (value != null) local[key] = value else local.remove(key)
    } finally {
      receivingThread = null
    }
  }

  /**
   * A bindable value is bound under the map while it is there. One put on this side gets a fresh id
   * first; one read from the wire keeps its id, and its children get theirs from it as they did on
   * the writing side.
   */
  private fun bindValues(lifetime: Lifetime) {
    val bound = HashMap<K, LifetimeDefinition>()
    local.advise(lifetime) { e ->
      synchronized(bound) { bound.remove(e.key) }?.terminate()
      val value = e.newValueOpt as? IRdBindable ?: return@advise
      val protocol = protocol ?: return@advise
      value.identify(protocol.identity, if (value.rdid.isNull) protocol.identity.next(rdid) else value.rdid)
      val lt = LifetimeDefinition(lifetime)
      synchronized(bound) { bound[e.key] = lt }
      value.bind(lt, this, "[${e.key}]")
    }
  }

  override fun print(printer: PrettyPrinter) = printer.print("RdMap $local")
  override fun toString() = "RdMap $local"
  override fun equals(other: Any?) = this === other
  override fun hashCode() = System.identityHashCode(this)

  override fun deepClone() = RdMap(keySerializer, valueSerializer).also { it.local.putAll(local) }
}
