// Stand-in for the RPC framework's protocol: serializers, ids, scheduler and wire of one side, and its extensions.
package com.jetbrains.rd.framework

import com.jetbrains.rd.framework.base.IRdBindable
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.reactive.IScheduler
import kotlin.reflect.KClass

/** A place in the tree of bound entities: knows the protocol it belongs to. */
interface IRdDynamic {
  val protocol: IProtocol?
  val serializationContext: SerializationCtx
}

interface IProtocol : IRdDynamic {
  val name: String
  val serializers: ISerializers
  val identity: IIdentities
  val scheduler: IScheduler
  val wire: IWire
  val lifetime: Lifetime
  /** Models whose two sides differ; this stand-in compares no serialization hashes, so it stays empty. */
  val outOfSyncModels: com.jetbrains.rd.util.reactive.ViewableSet<com.jetbrains.rd.framework.base.RdExtBase>

  /** The one extension of type [clazz] on this protocol, made by [create] and bound the first time it is asked for. */
  fun <T : Any> getOrCreateExtension(clazz: KClass<T>, create: () -> T): T
}

/**
 * One side of a connection. An extension binds under an id made from its class name, so the same
 * extension on both sides talks to itself; messages that come before the other side has made it wait.
 */
class Protocol(
  override val name: String,
  override val serializers: ISerializers,
  override val identity: IIdentities,
  override val scheduler: IScheduler,
  override val wire: IWire,
  override val lifetime: Lifetime,
  vararg initialContexts: RdContext<*>
) : IProtocol {
  /** The context keys this side knows, each with the set of values it has declared. */
  val contexts: ProtocolContexts = ProtocolContexts(initialContexts.toList())
  override val outOfSyncModels: com.jetbrains.rd.util.reactive.ViewableSet<com.jetbrains.rd.framework.base.RdExtBase> = com.jetbrains.rd.util.reactive.ViewableSet()

  override val protocol: IProtocol get() = this
  override val serializationContext = SerializationCtx(serializers)
  private val extensions = HashMap<KClass<*>, Any>()

  init {
    (wire as? IWireWithDelayedDelivery)?.startDeliveringMessages()
  }

  @Suppress("UNCHECKED_CAST")
  override fun <T : Any> getOrCreateExtension(clazz: KClass<T>, create: () -> T): T = synchronized(extensions) {
    extensions[clazz]?.let { return it as T }
    val res = create()
    extensions[clazz] = res
    if (res is IRdBindable) {
      val extName = clazz.simpleName ?: clazz.java.name
      res.identify(identity, RdId.Null.mix(extName))
      res.bind(lifetime, this, extName)
    }
    res
  }

  override fun toString() = "Protocol $name"
}
