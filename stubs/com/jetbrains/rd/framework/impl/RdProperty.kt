// Stand-in for the RPC framework's properties that keep their value equal on both sides of a protocol.
package com.jetbrains.rd.framework.impl

import com.jetbrains.rd.framework.AbstractBuffer
import com.jetbrains.rd.framework.ISerializer
import com.jetbrains.rd.framework.RdId
import com.jetbrains.rd.framework.SerializationCtx
import com.jetbrains.rd.framework.base.IRdBindable
import com.jetbrains.rd.framework.base.RdReactiveBase
import com.jetbrains.rd.framework.base.deepClonePolymorphic
import com.jetbrains.rd.framework.base.withId
import com.jetbrains.rd.framework.readNullable
import com.jetbrains.rd.framework.writeNullable
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.lifetime.SequentialLifetimes
import com.jetbrains.rd.util.reactive.IOptProperty
import com.jetbrains.rd.util.reactive.IProperty
import com.jetbrains.rd.util.reactive.ISource
import com.jetbrains.rd.util.reactive.OptProperty
import com.jetbrains.rd.util.reactive.Property
import com.jetbrains.rd.util.string.PrettyPrinter
import com.jetbrains.rd.util.string.print

/**
 * A value set on one side is sent to the other, where it is set without being sent back. A value set
 * before binding goes out when the property binds; a default value never does. A bindable value gets
 * an id (on the side that sets it) and is bound under the property while it is the value. Where one
 * side marks its copy the slave, the other side's (the master's) values win: a value the slave set
 * before it had the master's last one is dropped by the master, whose value is on its way to the slave.
 */
abstract class RdPropertyBase<T>(val valueSerializer: ISerializer<T>) : RdReactiveBase() {
  @Volatile private var receivingThread: Thread? = null
  protected var changedLocally = false
  private var valueLifetimes: SequentialLifetimes? = null

  protected abstract val hasValue: Boolean
  protected abstract val current: T
  protected abstract val changes: ISource<T>
  protected abstract fun setLocal(value: T)

  @Volatile private var isSlave = false
  /** The values this side sent (as the master), and the count of the other side's last value it had (as the slave). */
  @Volatile private var sent = 0
  @Volatile private var received = 0

  /** Marks this as the slave copy of the property. */
  fun slave(): RdPropertyBase<T> = apply { isSlave = true }

  override fun init(lifetime: Lifetime) {
    // set before the wire is advised in super.init: a held message may be delivered on another thread at once
    valueLifetimes = SequentialLifetimes(lifetime)
    super.init(lifetime)
    if (hasValue) {
      bindValue(current)
      if (changedLocally) send(current)
    }
    changes.advise(lifetime) { v ->
      if (receivingThread !== Thread.currentThread()) {
        bindValue(v)
        send(v)
      }
    }
  }

  private fun bindValue(value: T) {
    val lt = valueLifetimes!!.next()
    if (value is IRdBindable) {
      val protocol = protocol!!
      // a value read from the wire has its id already; its parts get theirs from it, as on the side that sent it
      value.identify(protocol.identity, if (value.rdid.isNull) protocol.identity.next(rdid) else value.rdid)
      value.bind(lt, this, "$")
    }
  }

  private fun send(value: T) {
    val version = if (isSlave) received else ++sent
    sendToWire { it.writeBoolean(isSlave); it.writeInt(version); valueSerializer.write(serializationContext, it, value) }
  }

  override fun onWireReceived(buffer: AbstractBuffer) {
    val fromSlave = buffer.readBoolean()
    val version = buffer.readInt()
    val value = valueSerializer.read(serializationContext, buffer)
    if (fromSlave && !isSlave && version < sent) return
    if (!fromSlave) received = version
    bindValue(value)
    receivingThread = Thread.currentThread()
    try {
      setLocal(value)
    } finally {
      receivingThread = null
    }
  }

  override fun print(printer: PrettyPrinter) {
    printer.print("${javaClass.simpleName}: ")
    if (hasValue) current.print(printer) else printer.print("<not initialized>")
  }
}

class RdProperty<T>(defaultValue: T, valueSerializer: ISerializer<T>) : RdPropertyBase<T>(valueSerializer), IProperty<T> {
  private val local = Property(defaultValue)

  override val hasValue get() = true
  override val current: T get() = local.value
  override val changes: ISource<T> get() = local.change
  override fun setLocal(value: T) = local.set(value)

  override val change: ISource<T> get() = local.change
  override var value: T
    get() = local.value
    set(newValue) = set(newValue)

  override fun set(newValue: T) {
    changedLocally = true
    local.set(newValue)
  }

  override fun advise(lifetime: Lifetime, handler: (T) -> Unit) = local.advise(lifetime, handler)

  override fun deepClone() = RdProperty(local.value.deepClonePolymorphic(), valueSerializer)

  companion object {
    /** A property inside a value goes as its id and its value. */
    fun <T> read(ctx: SerializationCtx, buffer: AbstractBuffer, valueSerializer: ISerializer<T>): RdProperty<T> {
      val id = RdId.read(buffer)
      return RdProperty(valueSerializer.read(ctx, buffer), valueSerializer).withId(id)
    }

    fun <T> write(ctx: SerializationCtx, buffer: AbstractBuffer, value: RdProperty<T>) {
      value.rdid.write(buffer)
      value.valueSerializer.write(ctx, buffer, value.value)
    }
  }
}

class RdOptionalProperty<T : Any>(valueSerializer: ISerializer<T>) : RdPropertyBase<T>(valueSerializer), IOptProperty<T> {
  private val local = OptProperty<T>()

  override val hasValue get() = local.valueOrNull != null
  override val current: T get() = local.valueOrNull!!
  override val changes: ISource<T> get() = local.change
  override fun setLocal(value: T) = local.set(value)

  override val valueOrNull: T? get() = local.valueOrNull
  override val change: ISource<T> get() = local.change

  override fun set(newValue: T) {
    changedLocally = true
    local.set(newValue)
  }

  override fun advise(lifetime: Lifetime, handler: (T) -> Unit) = local.advise(lifetime, handler)

  override fun deepClone() = RdOptionalProperty(valueSerializer).also { clone ->
    local.valueOrNull?.let { clone.local.set(it.deepClonePolymorphic()) }
  }

  /** Writes the value, if any, as part of the value that holds the property (its id goes with that value's). */
  fun writeValue(ctx: SerializationCtx, buffer: AbstractBuffer) = buffer.writeNullable(local.valueOrNull) { valueSerializer.write(ctx, buffer, it) }

  /** Reads what [writeValue] wrote, as the value this side received. */
  fun readValue(ctx: SerializationCtx, buffer: AbstractBuffer) = buffer.readNullable { valueSerializer.read(ctx, buffer) }?.let { local.set(it) }

  companion object {
    /** An optional property inside a value goes as its id and its value, if it has one. */
    fun <T : Any> read(ctx: SerializationCtx, buffer: AbstractBuffer, valueSerializer: ISerializer<T>): RdOptionalProperty<T> {
      val id = RdId.read(buffer)
      val res = RdOptionalProperty(valueSerializer).withId(id)
      buffer.readNullable { valueSerializer.read(ctx, buffer) }?.let { res.local.set(it) }
      return res
    }

    fun <T : Any> write(ctx: SerializationCtx, buffer: AbstractBuffer, value: RdOptionalProperty<T>) {
      value.rdid.write(buffer)
      buffer.writeNullable(value.valueOrNull) { value.valueSerializer.write(ctx, buffer, it) }
    }
  }
}
