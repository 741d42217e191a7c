// Stand-in for the RPC framework's bindable entities: ids, binding to a parent, children, extensions, serializer owners.
package com.jetbrains.rd.framework.base

import com.jetbrains.rd.framework.AbstractBuffer
import com.jetbrains.rd.framework.IIdentities
import com.jetbrains.rd.framework.IProtocol
import com.jetbrains.rd.framework.IRdDynamic
import com.jetbrains.rd.framework.IRdWireable
import com.jetbrains.rd.framework.ISerializers
import com.jetbrains.rd.framework.RdId
import com.jetbrains.rd.framework.SerializationCtx
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.reactive.IScheduler
import com.jetbrains.rd.util.string.IPrintable
import java.util.concurrent.Executors
import kotlin.reflect.KClass

interface IRdBindable : IRdDynamic, IPrintable {
  val rdid: RdId
  /** Gives this entity [id] and its children ids made from it and their names. */
  fun identify(identities: IIdentities, id: RdId)
  /** Joins this entity to [parent] until [lf] ends: from then on it talks over the parent's protocol. */
  fun bind(lf: Lifetime, parent: IRdDynamic, name: String)
  fun deepClone(): IRdBindable
}

/** The companion of a model: registers the model's types with a protocol's serializers, once per serializers. */
interface ISerializersOwner {
  fun register(serializers: ISerializers) = serializers.registerSerializersOwnerOnce(this)
  fun registerSerializersCore(serializers: ISerializers)
}

abstract class RdBindableBase : IRdBindable {
  final override var rdid: RdId = RdId.Null
    internal set
  /** The named children, bound and identified with this entity. */
  val bindableChildren = mutableListOf<Pair<String, Any?>>()
  protected var parent: IRdDynamic? = null
    private set
  var location: String = "<unbound>"
    private set

  val isBound: Boolean get() = parent != null
  override val protocol: IProtocol? get() = parent?.protocol
  override val serializationContext: SerializationCtx
    get() = parent?.serializationContext ?: throw IllegalStateException("$location: not bound")

  override fun identify(identities: IIdentities, id: RdId) {
    require(!id.isNull) { "Can't identify with the null id" }
    rdid = id
    for ((name, child) in bindableChildren) (child as? IRdBindable)?.identify(identities, id.mix(".$name"))
  }

  override fun bind(lf: Lifetime, parent: IRdDynamic, name: String) {
    check(this.parent == null) { "$location is already bound" }
    this.parent = parent
    location = ((parent as? RdBindableBase)?.location?.let { "$it." } ?: "") + name
    lf.onTermination { this.parent = null; synchronized(extensions) { bindLifetime = null } }
    init(lf)
  }

  /** Binds the children and the extensions; entities that talk over the wire also start listening here. */
  protected open fun init(lifetime: Lifetime) {
    for ((name, child) in bindableChildren) (child as? IRdBindable)?.bind(lifetime, this, name)
    // the extensions made so far are bound here, those made after the snapshot by getOrCreateExtension: each once
    synchronized(extensions) { bindLifetime = lifetime; extensions.entries.toList() }.forEach { (name, ext) -> bindExtension(name, ext, lifetime) }
  }

  private val extensions = LinkedHashMap<String, Any>()
  private var bindLifetime: Lifetime? = null

  /**
   * The one extension of type [clazz] on this entity, made by [create] the first time it is asked for.
   * It binds with this entity, under an id made from this entity's id and the class name, so the same
   * extension on the other side talks to it.
   */
  @Suppress("UNCHECKED_CAST")
  fun <T : Any> getOrCreateExtension(clazz: KClass<T>, create: () -> T): T {
    val name = clazz.simpleName ?: clazz.java.name
    val (res, lifetime) = synchronized(extensions) {
      extensions[name]?.let { return it as T }
      create().also { extensions[name] = it } to bindLifetime
    }
    if (lifetime != null) bindExtension(name, res, lifetime)
    return res
  }

  private fun bindExtension(name: String, ext: Any, lifetime: Lifetime) {
    if (ext !is IRdBindable) return
    ext.identify(protocol!!.identity, rdid.mix(".ext:$name"))
    ext.bind(lifetime, this, name)
  }

  override fun print(printer: com.jetbrains.rd.util.string.PrettyPrinter) {
    printer.print("${javaClass.simpleName} ($rdid)")
  }

  override fun toString() = "${javaClass.simpleName}: `$location` ($rdid)"
}

/** A bound entity with its own messages on the wire. */
abstract class RdReactiveBase : RdBindableBase(), IRdWireable {
  /** Whether nested values are sent whole (kept for the models that set it; values are always sent whole here). */
  var optimizeNested = false
  /** Whether messages to this entity may be handled off the protocol's scheduler. */
  var async = false

  override val wireScheduler: IScheduler
    get() = if (async) AsyncScheduler else protocol?.scheduler ?: throw IllegalStateException("$location: not bound")

  override fun init(lifetime: Lifetime) {
    super.init(lifetime)
    protocol!!.wire.advise(lifetime, this)
  }

  protected fun sendToWire(writer: (AbstractBuffer) -> Unit) {
    protocol!!.wire.send(rdid, writer)
  }
}

/** Where the messages of async entities run: any free pooled thread. */
internal object AsyncScheduler : IScheduler {
  private val pool = Executors.newCachedThreadPool { r -> Thread(r, "RdAsync").apply { isDaemon = true } }
  override val isActive: Boolean get() = Thread.currentThread().name == "RdAsync"
  override fun queue(action: () -> Unit) {
    pool.execute(action)
  }
  override fun flush() {}
}

/** A model that extends a protocol (or another model): registers its types when it binds. */
abstract class RdExtBase : RdReactiveBase() {
  enum class ExtThreadingKind { Default, AllowBackgroundCreation }

  abstract val serializersOwner: ISerializersOwner
  abstract val serializationHash: Long
  open val extThreading: ExtThreadingKind get() = ExtThreadingKind.Default

  override fun init(lifetime: Lifetime) {
    serializersOwner.register(protocol!!.serializers)
    super.init(lifetime)
  }

  override fun onWireReceived(buffer: AbstractBuffer) {}
}

/** A copy that shares no bound state with the original; plain values are returned as they are. */
@Suppress("UNCHECKED_CAST")
fun <T> T.deepClonePolymorphic(): T = if (this is IRdBindable) deepClone() as T else this

/** Gives a read entity the id it had on the writing side. */
fun <T : RdBindableBase> T.withId(id: RdId): T = apply { rdid = id }
