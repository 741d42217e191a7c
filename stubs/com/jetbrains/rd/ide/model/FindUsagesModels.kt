// Stand-in for the host's find-usages protocol models: the usage grouping rules, which of them are on, and group navigation.
package com.jetbrains.rd.ide.model

import com.jetbrains.rd.framework.AbstractBuffer
import com.jetbrains.rd.framework.FrameworkMarshallers
import com.jetbrains.rd.framework.IMarshaller
import com.jetbrains.rd.framework.ISerializers
import com.jetbrains.rd.framework.RdId
import com.jetbrains.rd.framework.SerializationCtx
import com.jetbrains.rd.framework.base.ISerializersOwner
import com.jetbrains.rd.framework.base.RdExtBase
import com.jetbrains.rd.framework.impl.RdMap
import com.jetbrains.rd.framework.impl.RdProperty
import com.jetbrains.rd.framework.list
import com.jetbrains.rd.framework.readList
import com.jetbrains.rd.framework.readNullable
import com.jetbrains.rd.framework.writeList
import com.jetbrains.rd.framework.writeNullable
import com.jetbrains.rd.util.reactive.IMutableViewableMap
import com.jetbrains.rd.util.reactive.IProperty
import kotlin.reflect.KClass

/** A rule usages can be grouped by: on when [defaultState] says so until the user switches it. */
data class RdUsageGroupingRule(
  val id: String,
  val text: String,
  val icon: IconModel?,
  val priority: Int,
  val configurable: Boolean,
  val defaultState: Boolean,
  val isGroupable: Boolean,
  val isVisible: Boolean,
  val shortcut: String?,
  val isExperimental: Boolean
) {
  companion object : IMarshaller<RdUsageGroupingRule> {
    override val _type: KClass<RdUsageGroupingRule> = RdUsageGroupingRule::class
    override val id: RdId get() = RdId.Null.mix("RdUsageGroupingRule")
    override fun read(ctx: SerializationCtx, buffer: AbstractBuffer) = RdUsageGroupingRule(
      buffer.readString(), buffer.readString(), ctx.serializers.readPolymorphicNullable(ctx, buffer, IconModel), buffer.readInt(),
      buffer.readBoolean(), buffer.readBoolean(), buffer.readBoolean(), buffer.readBoolean(), buffer.readNullable { buffer.readString() },
      buffer.readBoolean())

    override fun write(ctx: SerializationCtx, buffer: AbstractBuffer, value: RdUsageGroupingRule) {
      buffer.writeString(value.id)
      buffer.writeString(value.text)
      ctx.serializers.writePolymorphicNullable(ctx, buffer, value.icon)
      buffer.writeInt(value.priority)
      buffer.writeBoolean(value.configurable)
      buffer.writeBoolean(value.defaultState)
      buffer.writeBoolean(value.isGroupable)
      buffer.writeBoolean(value.isVisible)
      buffer.writeNullable(value.shortcut) { buffer.writeString(it) }
      buffer.writeBoolean(value.isExperimental)
    }
  }
}

/** Navigates to the group [groupId] of the usage (or issue) at [usageIndex]. */
data class RdUsageGroupNavigationData(val usageIndex: Int, val groupId: String, val activate: Boolean) {
  companion object : IMarshaller<RdUsageGroupNavigationData> {
    override val _type: KClass<RdUsageGroupNavigationData> = RdUsageGroupNavigationData::class
    override val id: RdId get() = RdId.Null.mix("RdUsageGroupNavigationData")
    override fun read(ctx: SerializationCtx, buffer: AbstractBuffer) =
      RdUsageGroupNavigationData(buffer.readInt(), buffer.readString(), buffer.readBoolean())

    override fun write(ctx: SerializationCtx, buffer: AbstractBuffer, value: RdUsageGroupNavigationData) {
      buffer.writeInt(value.usageIndex)
      buffer.writeString(value.groupId)
      buffer.writeBoolean(value.activate)
    }
  }
}

/** The solution's find-usages host: the grouping rules the backend offers and the user's choice of each. */
class FindUsagesModel private constructor(
  private val _groupingRules: RdProperty<List<RdUsageGroupingRule>>,
  private val _groupingRulesState: RdMap<String, Boolean>
) : RdExtBase() {
  internal constructor() : this(RdProperty(emptyList(), RdUsageGroupingRule.list()), RdMap(FrameworkMarshallers.String, FrameworkMarshallers.Bool))

  val groupingRules: IProperty<List<RdUsageGroupingRule>> get() = _groupingRules
  /** Rules the user switched, by id. */
  val groupingRulesState: IMutableViewableMap<String, Boolean> get() = _groupingRulesState

  init {
    bindableChildren.add("groupingRules" to _groupingRules)
    bindableChildren.add("groupingRulesState" to _groupingRulesState)
  }

  override val serializersOwner: ISerializersOwner get() = FindUsagesModel
  override val serializationHash: Long get() = FindUsagesModel.serializationHash
  /**
   * The clone starts with an empty rule list and an empty state map, because this stub copies
   * neither; rd-generated models deep-clone their properties and maps.
   */
  override fun deepClone() = FindUsagesModel()

  companion object : ISerializersOwner {
    override fun registerSerializersCore(serializers: ISerializers) {}
    const val serializationHash = 4127385462038611935L
  }
}

val Solution.findUsagesHost: FindUsagesModel get() = getOrCreateExtension(FindUsagesModel::class) { FindUsagesModel() }

/** A piece of rich text and its style (SimpleTextAttributes' style bits). */
data class RdRichTextPart(val text: String, val style: Int) {
  companion object : IMarshaller<RdRichTextPart> {
    override val _type: KClass<RdRichTextPart> = RdRichTextPart::class
    override val id: RdId get() = RdId.Null.mix("RdRichTextPart")
    override fun read(ctx: SerializationCtx, buffer: AbstractBuffer) = RdRichTextPart(buffer.readString(), buffer.readInt())
    override fun write(ctx: SerializationCtx, buffer: AbstractBuffer, value: RdRichTextPart) {
      buffer.writeString(value.text)
      buffer.writeInt(value.style)
    }
  }
}

/** Text the backend styles: its parts in order. */
data class RichTextModel(val parts: List<RdRichTextPart>) {
  companion object : IMarshaller<RichTextModel> {
    override val _type: KClass<RichTextModel> = RichTextModel::class
    override val id: RdId get() = RdId.Null.mix("RichTextModel")
    override fun read(ctx: SerializationCtx, buffer: AbstractBuffer) = RichTextModel(buffer.readList { RdRichTextPart.read(ctx, buffer) })
    override fun write(ctx: SerializationCtx, buffer: AbstractBuffer, value: RichTextModel) =
      buffer.writeList(value.parts) { RdRichTextPart.write(ctx, buffer, it) }
  }
}
