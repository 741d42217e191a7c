// Stand-in for the RPC framework's list that carries its changes to the other side of a protocol.
package com.jetbrains.rd.framework.impl

import com.jetbrains.rd.framework.AbstractBuffer
import com.jetbrains.rd.framework.ISerializer
import com.jetbrains.rd.framework.base.IRdBindable
import com.jetbrains.rd.framework.base.RdReactiveBase
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.lifetime.LifetimeDefinition
import com.jetbrains.rd.util.reactive.IMutableViewableList
import com.jetbrains.rd.util.reactive.IViewableList
import com.jetbrains.rd.util.reactive.newValueOpt
import com.jetbrains.rd.util.reactive.ViewableList
import com.jetbrains.rd.util.string.PrettyPrinter

/** Insertions, updates and removals on either side are applied on both; when it binds, a list sends what it already holds. */
class RdList<T : Any> private constructor(val valueSerializer: ISerializer<T>, private val local: ViewableList<T>) :
  RdReactiveBase(), IMutableViewableList<T> by local {

  constructor(valueSerializer: ISerializer<T>) : this(valueSerializer, ViewableList())

  @Volatile private var receivingThread: Thread? = null

  override fun init(lifetime: Lifetime) {
    bindValues(lifetime)
    local.advise(lifetime) { e ->
      if (receivingThread !== Thread.currentThread()) sendToWire {
        it.writeInt(kindOf(e))
        it.writeInt(e.index)
        e.newValueOpt?.let { v -> valueSerializer.write(serializationContext, it, v) }
      }
    }
    // the wire last: an entry that arrives from it while the ones held are sent is not sent back
    super.init(lifetime)
  }

  private fun kindOf(e: IViewableList.Event<T>) = when (e) {
    is IViewableList.Event.Add -> 0
    is IViewableList.Event.Update -> 1
    is IViewableList.Event.Remove -> 2
  }

  override fun onWireReceived(buffer: AbstractBuffer) {
    val kind = buffer.readInt()
    val index = buffer.readInt()
    val value = if (kind != 2) valueSerializer.read(serializationContext, buffer) else null
    receivingThread = Thread.currentThread()
    try {
      when (kind) {
        0 -> local.add(index, value!!)
        1 -> local[index] = value!!
        else -> local.removeAt(index)
      }
    } finally {
      receivingThread = null
    }
  }

  /** A bindable element is bound under the list while it is there, as in RdMap. */
  private fun bindValues(lifetime: Lifetime) {
    val bound = ArrayList<LifetimeDefinition?>()
    local.advise(lifetime) { e ->
      when (e) {
        is IViewableList.Event.Remove -> synchronized(bound) { bound.removeAt(e.index) }?.terminate()
        else -> {
          val lt = (e.newValueOpt as? IRdBindable)?.let { bindValue(lifetime, it) }
          synchronized(bound) { if (e is IViewableList.Event.Add) bound.add(e.index, lt) else bound.set(e.index, lt)?.terminate() }
        }
      }
    }
  }

  private fun bindValue(lifetime: Lifetime, value: IRdBindable): LifetimeDefinition? {
    val protocol = protocol ?: return null
    value.identify(protocol.identity, if (value.rdid.isNull) protocol.identity.next(rdid) else value.rdid)
    val lt = LifetimeDefinition(lifetime)
    value.bind(lt, this, "[*]")
    return lt
  }

  override fun print(printer: PrettyPrinter) = printer.print("RdList $local")
  override fun toString() = "RdList $local"
  override fun equals(other: Any?) = this === other
  override fun hashCode() = System.identityHashCode(this)

  override fun deepClone() = RdList(valueSerializer).also { it.local.addAll(local) }
}
