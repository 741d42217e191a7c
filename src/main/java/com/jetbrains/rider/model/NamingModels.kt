package com.jetbrains.rider.model

import com.jetbrains.rd.framework.AbstractBuffer
import com.jetbrains.rd.framework.FrameworkMarshallers
import com.jetbrains.rd.framework.IMarshaller
import com.jetbrains.rd.framework.ISerializer
import com.jetbrains.rd.framework.RdId
import com.jetbrains.rd.framework.SerializationCtx
import com.jetbrains.rd.framework.base.RdBindableBase
import com.jetbrains.rd.framework.impl.RdOptionalProperty
import com.jetbrains.rd.framework.readList
import com.jetbrains.rd.framework.writeList
import com.jetbrains.rd.util.reactive.IOptProperty
import kotlin.reflect.KClass

/** How a name is cased and split; AaBb is upper camel case, aaBb lower camel case, AA_BB and aa_bb upper and lower case split by underscores. */
enum class NamingStyleKinds {
  AaBb, aaBb, AA_BB, aa_bb;

  companion object : IMarshaller<NamingStyleKinds> {
    override val _type: KClass<NamingStyleKinds> = NamingStyleKinds::class
    override val id: RdId get() = RdId.Null.mix("NamingStyleKinds")
    override fun read(ctx: SerializationCtx, buffer: AbstractBuffer) = entries[buffer.readInt()]
    override fun write(ctx: SerializationCtx, buffer: AbstractBuffer, value: NamingStyleKinds) = buffer.writeInt(value.ordinal)
  }
}

/** One way a name may look: its style with a prefix and a suffix. */
data class NamingRule(val kind: NamingStyleKinds, val prefix: String, val suffix: String) {
  companion object : IMarshaller<NamingRule> {
    override val _type: KClass<NamingRule> = NamingRule::class
    override val id: RdId get() = RdId.Null.mix("NamingRule")
    override fun read(ctx: SerializationCtx, buffer: AbstractBuffer) =
      NamingRule(NamingStyleKinds.read(ctx, buffer), buffer.readString(), buffer.readString())

    override fun write(ctx: SerializationCtx, buffer: AbstractBuffer, value: NamingRule) {
      NamingStyleKinds.write(ctx, buffer, value.kind)
      buffer.writeString(value.prefix)
      buffer.writeString(value.suffix)
    }
  }
}

/** The rules for one kind of symbol: the main rule, other accepted ones, and whether the inspection checks them. */
data class NamingPolicy(val rule: NamingRule, val extraRules: List<NamingRule>, val enableInspection: Boolean) {
  companion object : IMarshaller<NamingPolicy> {
    override val _type: KClass<NamingPolicy> = NamingPolicy::class
    override val id: RdId get() = RdId.Null.mix("NamingPolicy")
    override fun read(ctx: SerializationCtx, buffer: AbstractBuffer) =
      NamingPolicy(NamingRule.read(ctx, buffer), buffer.readList { NamingRule.read(ctx, buffer) }, buffer.readBoolean())

    override fun write(ctx: SerializationCtx, buffer: AbstractBuffer, value: NamingPolicy) {
      NamingRule.write(ctx, buffer, value.rule)
      buffer.writeList(value.extraRules) { NamingRule.write(ctx, buffer, it) }
      buffer.writeBoolean(value.enableInspection)
    }
  }
}

/** How a rule item stands against the saved settings. */
enum class StyleItemState {
  Default, Unchanged, Reset, Modified;

  companion object : IMarshaller<StyleItemState> {
    override val _type: KClass<StyleItemState> = StyleItemState::class
    override val id: RdId get() = RdId.Null.mix("StyleItemState")
    override fun read(ctx: SerializationCtx, buffer: AbstractBuffer) = entries[buffer.readInt()]
    override fun write(ctx: SerializationCtx, buffer: AbstractBuffer, value: StyleItemState) = buffer.writeInt(value.ordinal)
  }
}

/** A row of the naming page: the policy of one kind of symbol, a preview of a name it accepts, its state, and whether it was detected from the code. */
class NamingRuleItem private constructor(
  val description: String,
  private val _policy: RdOptionalProperty<NamingPolicy>,
  private val _preview: RdOptionalProperty<String>,
  private val _state: RdOptionalProperty<StyleItemState>,
  private val _isAutoDetected: RdOptionalProperty<Boolean>
) : RdBindableBase() {
  constructor(description: String) : this(description, RdOptionalProperty(NamingPolicy), RdOptionalProperty(FrameworkMarshallers.String),
                                           RdOptionalProperty(StyleItemState), RdOptionalProperty(FrameworkMarshallers.Bool))

  val policy: IOptProperty<NamingPolicy> get() = _policy
  val preview: IOptProperty<String> get() = _preview
  val state: IOptProperty<StyleItemState> get() = _state
  val isAutoDetected: IOptProperty<Boolean> get() = _isAutoDetected

  init {
    bindableChildren.add("policy" to _policy)
    bindableChildren.add("preview" to _preview)
    bindableChildren.add("state" to _state)
    bindableChildren.add("isAutoDetected" to _isAutoDetected)
  }

  override fun deepClone() = NamingRuleItem(description)

  companion object : ISerializer<NamingRuleItem> {
    override fun read(ctx: SerializationCtx, buffer: AbstractBuffer): NamingRuleItem {
      val id = RdId.read(buffer)
      return NamingRuleItem(buffer.readString()).also { it.identify(ReadEntityIdentities, id) }
    }

    override fun write(ctx: SerializationCtx, buffer: AbstractBuffer, value: NamingRuleItem) {
      value.rdid.write(buffer)
      buffer.writeString(value.description)
    }
  }
}
