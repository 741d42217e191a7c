// Stand-in for the RPC framework's serializers, marshallers and the polymorphic type registry.
package com.jetbrains.rd.framework

import com.jetbrains.rd.framework.base.ISerializersOwner
import java.util.concurrent.ConcurrentHashMap
import kotlin.reflect.KClass

interface ISerializer<T> {
  fun read(ctx: SerializationCtx, buffer: AbstractBuffer): T
  fun write(ctx: SerializationCtx, buffer: AbstractBuffer, value: T)
}

/** Serializer of one concrete type, registered under [id] so that the type can travel where a base type is declared. */
interface IMarshaller<T : Any> : ISerializer<T> {
  val _type: KClass<*>
  val id: RdId
}

/** The companion of an abstract model type: reads an instance whose concrete type id this side does not know. */
interface IAbstractDeclaration<T> {
  fun readUnknownInstance(ctx: SerializationCtx, buffer: AbstractBuffer, unknownId: RdId, size: Int): T
}

/** A value read under a type id this side does not know; it is written back under the same id. */
interface IUnknownInstance {
  val unknownId: RdId
}

class SerializationCtx(val serializers: ISerializers)

class UniversalMarshaller<T : Any>(
  override val _type: KClass<*>,
  val reader: (SerializationCtx, AbstractBuffer) -> T,
  val writer: (SerializationCtx, AbstractBuffer, T) -> Unit,
  predefinedId: RdId? = null
) : IMarshaller<T> {
  override val id: RdId = predefinedId ?: RdId.Null.mix(_type.java.name)
  override fun read(ctx: SerializationCtx, buffer: AbstractBuffer): T = reader(ctx, buffer)
  override fun write(ctx: SerializationCtx, buffer: AbstractBuffer, value: T) = writer(ctx, buffer, value)
}

/** Registered under [id]; the class named [fqn] is loaded, and its companion used as the marshaller, only when first needed. */
class LazyCompanionMarshaller(override val id: RdId, val classLoader: ClassLoader, val fqn: String) : IMarshaller<Any> {
  @Suppress("UNCHECKED_CAST")
  private val real: IMarshaller<Any> by lazy {
    val clazz = Class.forName(fqn, true, classLoader)
    clazz.getField("Companion").get(null) as IMarshaller<Any>
  }
  override val _type: KClass<*> get() = real._type
  override fun read(ctx: SerializationCtx, buffer: AbstractBuffer): Any = real.read(ctx, buffer)
  override fun write(ctx: SerializationCtx, buffer: AbstractBuffer, value: Any) = real.write(ctx, buffer, value)
}

/** Writes values of the abstract type [declaration] belongs to with their concrete type id; reads unknown ids through it. */
class AbstractPolymorphic<T : Any>(val declaration: IAbstractDeclaration<T>) : ISerializer<T> {
  override fun read(ctx: SerializationCtx, buffer: AbstractBuffer): T = ctx.serializers.readPolymorphic(ctx, buffer, declaration)
  override fun write(ctx: SerializationCtx, buffer: AbstractBuffer, value: T) = ctx.serializers.writePolymorphic(ctx, buffer, value)
}

interface ISerializers {
  fun register(serializer: IMarshaller<*>)
  /** Lets [owner] register its types the first time it is met; later calls do nothing. */
  fun registerSerializersOwnerOnce(owner: ISerializersOwner)
  fun <T : Any> readPolymorphicNullable(ctx: SerializationCtx, buffer: AbstractBuffer, abstractDeclaration: IAbstractDeclaration<T>? = null): T?
  fun <T : Any> writePolymorphicNullable(ctx: SerializationCtx, buffer: AbstractBuffer, value: T?)

  fun <T : Any> readPolymorphic(ctx: SerializationCtx, buffer: AbstractBuffer, abstractDeclaration: IAbstractDeclaration<T>? = null): T =
    readPolymorphicNullable(ctx, buffer, abstractDeclaration) ?: throw IllegalStateException("Non-null value expected")

  fun <T : Any> writePolymorphic(ctx: SerializationCtx, buffer: AbstractBuffer, value: T) = writePolymorphicNullable(ctx, buffer, value)
}

/**
 * The types one side of a protocol can read and write polymorphically. A polymorphic value goes as
 * its type id, its size in bytes, then its fields; the built-in types and every given owner's types
 * are registered at once.
 */
class Serializers(vararg owners: ISerializersOwner) : ISerializers {
  private val byId = ConcurrentHashMap<RdId, IMarshaller<*>>()
  private val byClassName = ConcurrentHashMap<String, IMarshaller<*>>()
  private val owners = ConcurrentHashMap.newKeySet<ISerializersOwner>()

  init {
    for (m in listOf(FrameworkMarshallers.Int, FrameworkMarshallers.Long, FrameworkMarshallers.Bool, FrameworkMarshallers.String, FrameworkMarshallers.Double)) register(m)
    for (owner in owners) owner.register(this)
  }

  override fun register(serializer: IMarshaller<*>) {
    val existing = byId.putIfAbsent(serializer.id, serializer)
    require(existing == null || existing === serializer || existing.className() == serializer.className()) {
      "Type id ${serializer.id} is taken by ${existing?.className()}, can't register ${serializer.className()}"
    }
    byClassName.putIfAbsent(serializer.className(), serializer)
  }

  private fun IMarshaller<*>.className(): String = if (this is LazyCompanionMarshaller) fqn else _type.javaObjectType.name

  override fun registerSerializersOwnerOnce(owner: ISerializersOwner) {
    if (owners.add(owner)) owner.registerSerializersCore(this)
  }

  @Suppress("UNCHECKED_CAST")
  override fun <T : Any> readPolymorphicNullable(ctx: SerializationCtx, buffer: AbstractBuffer, abstractDeclaration: IAbstractDeclaration<T>?): T? {
    val id = RdId.read(buffer)
    if (id.isNull) return null
    val size = buffer.readInt()
    val start = buffer.position
    val marshaller = byId[id] as IMarshaller<T>?
    val res = if (marshaller != null) {
      marshaller.read(ctx, buffer)
    } else {
      abstractDeclaration ?: throw IllegalStateException("No type registered under id $id, and no abstract declaration to read it as unknown")
      abstractDeclaration.readUnknownInstance(ctx, buffer, id, size)
    }
    buffer.position = start + size
    return res
  }

  @Suppress("UNCHECKED_CAST")
  override fun <T : Any> writePolymorphicNullable(ctx: SerializationCtx, buffer: AbstractBuffer, value: T?) {
    if (value == null) {
      RdId.Null.write(buffer)
      return
    }
    val marshaller = byClassName[value.javaClass.name] as IMarshaller<T>?
      ?: throw IllegalStateException("No type registered for ${value.javaClass.name}")
    ((value as? IUnknownInstance)?.unknownId ?: marshaller.id).write(buffer)
    val sizePosition = buffer.position
    buffer.writeInt(0)
    marshaller.write(ctx, buffer, value)
    val end = buffer.position
    buffer.position = sizePosition
    buffer.writeInt(end - sizePosition - 4)
    buffer.position = end
  }
}

object FrameworkMarshallers {
  fun <T : Any> create(type: KClass<T>, reader: (AbstractBuffer) -> T, writer: (AbstractBuffer, T) -> Unit, predefinedId: Long? = null): UniversalMarshaller<T> =
    UniversalMarshaller(type, { _, buffer -> reader(buffer) }, { _, buffer, v -> writer(buffer, v) }, predefinedId?.let { RdId(it) })

  /** An enum constant goes as its ordinal. */
  inline fun <reified T : Enum<T>> enum(): UniversalMarshaller<T> = create(T::class, { it.readEnum<T>() }, { buffer, v -> buffer.writeEnum(v) })

  val Int: IMarshaller<Int> = create(kotlin.Int::class, { it.readInt() }, { b, v -> b.writeInt(v) }, 1)
  val Long: IMarshaller<Long> = create(kotlin.Long::class, { it.readLong() }, { b, v -> b.writeLong(v) }, 2)
  val Bool: IMarshaller<Boolean> = create(Boolean::class, { it.readBoolean() }, { b, v -> b.writeBoolean(v) }, 3)
  val String: IMarshaller<String> = create(kotlin.String::class, { it.readString() }, { b, v -> b.writeString(v) }, 4)
  val Double: IMarshaller<Double> = create(kotlin.Double::class, { it.readDouble() }, { b, v -> b.writeDouble(v) }, 5)
  val Void: IMarshaller<Unit> = create(Unit::class, { }, { _, _ -> }, 6)
}

/** A list goes as its size, then the elements. */
fun <T> ISerializer<T>.list(): ISerializer<List<T>> = object : ISerializer<List<T>> {
  override fun read(ctx: SerializationCtx, buffer: AbstractBuffer) = buffer.readList { this@list.read(ctx, buffer) }
  override fun write(ctx: SerializationCtx, buffer: AbstractBuffer, value: List<T>) = buffer.writeList(value) { this@list.write(ctx, buffer, it) }
}

/** A nullable value goes as a presence flag, then the value when present. */
fun <T : Any> ISerializer<T>.nullable(): ISerializer<T?> = object : ISerializer<T?> {
  override fun read(ctx: SerializationCtx, buffer: AbstractBuffer) = buffer.readNullable { this@nullable.read(ctx, buffer) }
  override fun write(ctx: SerializationCtx, buffer: AbstractBuffer, value: T?) = buffer.writeNullable(value) { this@nullable.write(ctx, buffer, it) }
}

@JvmName("listOf")
fun <T> list(inner: ISerializer<T>): ISerializer<List<T>> = inner.list()
@JvmName("nullableOf")
fun <T : Any> nullable(inner: ISerializer<T>): ISerializer<T?> = inner.nullable()
