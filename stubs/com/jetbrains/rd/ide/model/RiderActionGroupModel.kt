// Stand-in for the host's protocol model of the action groups the backend declares, with their actions and shortcuts.
package com.jetbrains.rd.ide.model

import com.jetbrains.rd.framework.AbstractBuffer
import com.jetbrains.rd.framework.AbstractPolymorphic
import com.jetbrains.rd.framework.FrameworkMarshallers
import com.jetbrains.rd.framework.IAbstractDeclaration
import com.jetbrains.rd.framework.IMarshaller
import com.jetbrains.rd.framework.IProtocol
import com.jetbrains.rd.framework.ISerializers
import com.jetbrains.rd.framework.RdId
import com.jetbrains.rd.framework.SerializationCtx
import com.jetbrains.rd.framework.base.ISerializersOwner
import com.jetbrains.rd.framework.base.RdExtBase
import com.jetbrains.rd.framework.impl.RdMap
import com.jetbrains.rd.framework.readList
import com.jetbrains.rd.framework.writeList
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.reactive.IMutableViewableMap
import kotlin.reflect.KClass

/** An entry of a backend action group: an action or a nested group. */
abstract class ActionDescriptionBaseModel {
  companion object : IAbstractDeclaration<ActionDescriptionBaseModel> {
    /**
     * In this stub, an entry whose id has no registered marshaller throws IllegalStateException,
     * which fails the whole read. The rd-generated model instead keeps that entry's bytes in an
     * instance of an unknown kind.
     */
    override fun readUnknownInstance(ctx: SerializationCtx, buffer: AbstractBuffer, unknownId: RdId, size: Int): ActionDescriptionBaseModel =
      throw IllegalStateException("Unknown action description type $unknownId")
  }
}

/** A backend action by id, with its default shortcut as text (empty for none). */
data class ActionDescriptionModel(val actionId: String, val text: String, val defaultShortcutText: String) : ActionDescriptionBaseModel() {
  companion object : IMarshaller<ActionDescriptionModel> {
    override val _type: KClass<ActionDescriptionModel> = ActionDescriptionModel::class
    override val id: RdId get() = RdId.Null.mix("ActionDescriptionModel")

    override fun read(ctx: SerializationCtx, buffer: AbstractBuffer) =
      ActionDescriptionModel(buffer.readString(), buffer.readString(), buffer.readString())

    override fun write(ctx: SerializationCtx, buffer: AbstractBuffer, value: ActionDescriptionModel) {
      buffer.writeString(value.actionId)
      buffer.writeString(value.text)
      buffer.writeString(value.defaultShortcutText)
    }
  }
}

/** A group of entries. */
data class ActionDescriptionActionGroup(val groupId: String, val subItems: List<ActionDescriptionBaseModel>) : ActionDescriptionBaseModel() {
  companion object : IMarshaller<ActionDescriptionActionGroup> {
    private val itemSerializer = AbstractPolymorphic(ActionDescriptionBaseModel)
    override val _type: KClass<ActionDescriptionActionGroup> = ActionDescriptionActionGroup::class
    override val id: RdId get() = RdId.Null.mix("ActionDescriptionActionGroup")

    override fun read(ctx: SerializationCtx, buffer: AbstractBuffer) =
      ActionDescriptionActionGroup(buffer.readString(), buffer.readList { itemSerializer.read(ctx, buffer) })

    override fun write(ctx: SerializationCtx, buffer: AbstractBuffer, value: ActionDescriptionActionGroup) {
      buffer.writeString(value.groupId)
      buffer.writeList(value.subItems) { itemSerializer.write(ctx, buffer, it) }
    }
  }
}

class RiderActionGroupModel private constructor(private val _transferredActionGroups: RdMap<String, ActionDescriptionBaseModel>) : RdExtBase() {
  companion object : ISerializersOwner {
    override fun registerSerializersCore(serializers: ISerializers) {
      serializers.register(ActionDescriptionModel)
      serializers.register(ActionDescriptionActionGroup)
    }

    fun create(lifetime: Lifetime, protocol: IProtocol): RiderActionGroupModel = RiderActionGroupModel()

    const val serializationHash = 3163209218842467718L
  }

  override val serializersOwner: ISerializersOwner get() = RiderActionGroupModel
  override val serializationHash: Long get() = RiderActionGroupModel.serializationHash

  /** The groups the backend declares, by group id. */
  val transferredActionGroups: IMutableViewableMap<String, ActionDescriptionBaseModel> get() = _transferredActionGroups

  init {
    bindableChildren.add("transferredActionGroups" to _transferredActionGroups)
  }

  private constructor() : this(RdMap(FrameworkMarshallers.String, AbstractPolymorphic(ActionDescriptionBaseModel)))

  override fun deepClone() = RiderActionGroupModel(_transferredActionGroups.deepClone())
}

val IProtocol.riderActionGroupModel: RiderActionGroupModel
  get() = getOrCreateExtension(RiderActionGroupModel::class) { RiderActionGroupModel.create(lifetime, this) }
