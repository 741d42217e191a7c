// Stand-in for the host's protocol model of backend tooltips: a solution extension over which the backend sends
// tooltips (text, kind, where, and the UI timestamps they were made for) for the front end to show.
package com.jetbrains.ide.model.tooltips

import com.jetbrains.ide.model.popups.RdDefaultPopupWindowContext
import com.jetbrains.ide.model.popups.RdEditorOffsetPopupWindowContext
import com.jetbrains.ide.model.popups.RdPopupWindowContextBase
import com.jetbrains.rd.framework.AbstractBuffer
import com.jetbrains.rd.framework.AbstractPolymorphic
import com.jetbrains.rd.framework.IMarshaller
import com.jetbrains.rd.framework.ISerializers
import com.jetbrains.rd.framework.RdId
import com.jetbrains.rd.framework.SerializationCtx
import com.jetbrains.rd.framework.base.ISerializersOwner
import com.jetbrains.rd.framework.base.RdExtBase
import com.jetbrains.rd.framework.impl.RdSignal
import com.jetbrains.rd.framework.readEnum
import com.jetbrains.rd.framework.readList
import com.jetbrains.rd.framework.writeEnum
import com.jetbrains.rd.framework.writeList
import com.jetbrains.rd.ide.model.ActionTimestampModel
import com.jetbrains.rd.ide.model.Solution
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.reactive.ISignal
import kotlin.reflect.KClass

enum class RdTooltipType {
  INFO, ERROR, WARNING;

  companion object : IMarshaller<RdTooltipType> {
    override val _type: KClass<RdTooltipType> = RdTooltipType::class
    override val id: RdId get() = RdId.Null.mix("RdTooltipType")
    override fun read(ctx: SerializationCtx, buffer: AbstractBuffer): RdTooltipType = buffer.readEnum()
    override fun write(ctx: SerializationCtx, buffer: AbstractBuffer, value: RdTooltipType) = buffer.writeEnum(value)
  }
}

data class RdTooltipDescriptor(
  val unescapedText: String,
  val type: RdTooltipType,
  val context: RdPopupWindowContextBase,
  val timestamps: List<ActionTimestampModel>
) {
  companion object : IMarshaller<RdTooltipDescriptor> {
    private val contextSerializer = AbstractPolymorphic(RdPopupWindowContextBase)
    private val timestampSerializer = AbstractPolymorphic(ActionTimestampModel)
    override val _type: KClass<RdTooltipDescriptor> = RdTooltipDescriptor::class
    override val id: RdId get() = RdId.Null.mix("RdTooltipDescriptor")

    override fun read(ctx: SerializationCtx, buffer: AbstractBuffer) = RdTooltipDescriptor(
      buffer.readString(), RdTooltipType.read(ctx, buffer), contextSerializer.read(ctx, buffer),
      buffer.readList { timestampSerializer.read(ctx, buffer) })

    override fun write(ctx: SerializationCtx, buffer: AbstractBuffer, value: RdTooltipDescriptor) {
      buffer.writeString(value.unescapedText)
      RdTooltipType.write(ctx, buffer, value.type)
      contextSerializer.write(ctx, buffer, value.context)
      buffer.writeList(value.timestamps) { timestampSerializer.write(ctx, buffer, it) }
    }
  }
}

class TooltipsModel private constructor(private val _message: RdSignal<RdTooltipDescriptor>) : RdExtBase() {
  companion object : ISerializersOwner {
    override fun registerSerializersCore(serializers: ISerializers) {
      serializers.register(RdDefaultPopupWindowContext)
      serializers.register(RdEditorOffsetPopupWindowContext)
      serializers.register(com.jetbrains.rd.ide.model.AiIgnoreTimestampModel)
    }

    fun create(lifetime: Lifetime, solution: Solution): TooltipsModel = TooltipsModel()
  }

  override val serializersOwner: ISerializersOwner get() = TooltipsModel
  override val serializationHash: Long get() = 3127733913587302277L

  /** A tooltip the backend asks the front end to show. */
  val message: ISignal<RdTooltipDescriptor> get() = _message

  init {
    bindableChildren.add("message" to _message)
  }

  internal constructor() : this(RdSignal(RdTooltipDescriptor))

  override fun deepClone() = TooltipsModel()
}

val Solution.tooltipsModel: TooltipsModel get() = getOrCreateExtension(TooltipsModel::class) { TooltipsModel() }
