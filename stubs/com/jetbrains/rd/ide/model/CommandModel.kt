// Stand-in for the host's protocol model of commands: the backend names the undoable command its changes belong to.
package com.jetbrains.rd.ide.model

import com.jetbrains.rd.framework.AbstractBuffer
import com.jetbrains.rd.framework.AbstractPolymorphic
import com.jetbrains.rd.framework.IAbstractDeclaration
import com.jetbrains.rd.framework.IMarshaller
import com.jetbrains.rd.framework.IProtocol
import com.jetbrains.rd.framework.ISerializer
import com.jetbrains.rd.framework.ISerializers
import com.jetbrains.rd.framework.RdId
import com.jetbrains.rd.framework.SerializationCtx
import com.jetbrains.rd.framework.base.ISerializersOwner
import com.jetbrains.rd.framework.base.RdExtBase
import com.jetbrains.rd.framework.impl.RdSignal
import com.jetbrains.rd.framework.readNullable
import com.jetbrains.rd.framework.writeNullable
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.string.IPrintable
import kotlin.reflect.KClass

/** What undo groups a command with. */
abstract class RdCommandGroupId : IPrintable {
  companion object : IAbstractDeclaration<RdCommandGroupId> {
    override fun readUnknownInstance(ctx: SerializationCtx, buffer: AbstractBuffer, unknownId: RdId, size: Int): RdCommandGroupId =
      throw IllegalStateException("Unknown command group id type $unknownId")
  }
}

private fun <T : Any> marshaller(type: KClass<T>, read: (SerializationCtx, AbstractBuffer) -> T, write: (SerializationCtx, AbstractBuffer, T) -> Unit) =
  object : IMarshaller<T> {
    override val _type: KClass<T> = type
    override val id: RdId get() = RdId.Null.mix(type.simpleName!!)
    override fun read(ctx: SerializationCtx, buffer: AbstractBuffer) = read(ctx, buffer)
    override fun write(ctx: SerializationCtx, buffer: AbstractBuffer, value: T) = write(ctx, buffer, value)
  }

/** A group the backend names by its own id. */
data class RdBackendCommand(val id: String) : RdCommandGroupId() {
  companion object : IMarshaller<RdBackendCommand> by marshaller(RdBackendCommand::class, { _, b -> RdBackendCommand(b.readString()) }, { _, b, v -> b.writeString(v.id) })
}

class RdDeleteGroupId : RdCommandGroupId() {
  override fun equals(other: Any?) = other is RdDeleteGroupId
  override fun hashCode() = 1
  companion object : IMarshaller<RdDeleteGroupId> by marshaller(RdDeleteGroupId::class, { _, _ -> RdDeleteGroupId() }, { _, _, _ -> })
}

class RdEditGroupId : RdCommandGroupId() {
  override fun equals(other: Any?) = other is RdEditGroupId
  override fun hashCode() = 2
  companion object : IMarshaller<RdEditGroupId> by marshaller(RdEditGroupId::class, { _, _ -> RdEditGroupId() }, { _, _, _ -> })
}

/** Changes undone together with the other changes of one document. */
data class RdDocumentGroupId(val documentId: RdDocumentId) : RdCommandGroupId() {
  companion object : IMarshaller<RdDocumentGroupId> by marshaller(RdDocumentGroupId::class,
    { ctx, b -> RdDocumentGroupId(AbstractPolymorphic(RdDocumentId).read(ctx, b)) },
    { ctx, b, v -> AbstractPolymorphic(RdDocumentId).write(ctx, b, v.documentId) })
}

/** Changes that undo does not count as a step of their own. */
class RdTransparentGroupId : RdCommandGroupId() {
  override fun equals(other: Any?) = other is RdTransparentGroupId
  override fun hashCode() = 3
  companion object : IMarshaller<RdTransparentGroupId> by marshaller(RdTransparentGroupId::class, { _, _ -> RdTransparentGroupId() }, { _, _, _ -> })
}

private val groupIdSerializer = AbstractPolymorphic(RdCommandGroupId)
private val projectIdSerializer: ISerializer<RdProjectId> = RdProjectId

/** A command the backend starts: its name, project, undo group and whether it counts as a navigation. */
data class RdPatchCommandDescriptorStart(val name: String, val projectId: RdProjectId?, val groupId: RdCommandGroupId?, val isNavigatable: Boolean) : RdPatchCommandDescriptor() {
  companion object : IMarshaller<RdPatchCommandDescriptorStart> by marshaller(RdPatchCommandDescriptorStart::class,
    { ctx, b -> RdPatchCommandDescriptorStart(b.readString(), b.readNullable { projectIdSerializer.read(ctx, b) },
                                              b.readNullable { groupIdSerializer.read(ctx, b) }, b.readBoolean()) },
    { ctx, b, v ->
      b.writeString(v.name)
      b.writeNullable(v.projectId) { projectIdSerializer.write(ctx, b, it) }
      b.writeNullable(v.groupId) { groupIdSerializer.write(ctx, b, it) }
      b.writeBoolean(v.isNavigatable)
    })
}

data class RdPatchCommandDescriptorUpdate(val name: String, val groupId: RdCommandGroupId?) : RdPatchCommandDescriptor()

class RdPatchCommandDescriptorFinish : RdPatchCommandDescriptor()

class CommandModel private constructor(private val _overrideCommandFromBackend: RdSignal<RdPatchCommandDescriptorStart?>) : RdExtBase() {
  companion object : ISerializersOwner {
    override fun registerSerializersCore(serializers: ISerializers) {
      serializers.register(RdBackendCommand)
      serializers.register(RdDeleteGroupId)
      serializers.register(RdEditGroupId)
      serializers.register(RdDocumentGroupId)
      serializers.register(RdTransparentGroupId)
    }

    /**
     * Both arguments are ignored and nothing is registered with the protocol's serializers, unlike
     * the rd-generated model, whose create registers the root's serializers with
     * protocol.serializers before building the model.
     */
    fun create(lifetime: Lifetime, protocol: IProtocol): CommandModel = CommandModel()

    const val serializationHash = 4417043871622791893L
  }

  override val serializersOwner: ISerializersOwner get() = CommandModel
  override val serializationHash: Long get() = CommandModel.serializationHash

  /** The command the backend's next changes belong to; null ends the override. */
  val overrideCommandFromBackend: RdSignal<RdPatchCommandDescriptorStart?> get() = _overrideCommandFromBackend

  init {
    bindableChildren.add("overrideCommandFromBackend" to _overrideCommandFromBackend)
  }

  private constructor() : this(RdSignal(com.jetbrains.rd.framework.nullable(RdPatchCommandDescriptorStart)))

  override fun deepClone() = CommandModel()
}

val IProtocol.commandModel: CommandModel
  get() = getOrCreateExtension(CommandModel::class) { CommandModel.create(lifetime, this) }
