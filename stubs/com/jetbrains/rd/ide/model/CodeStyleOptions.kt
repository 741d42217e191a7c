// Stand-in for the host's protocol models of code-style options the backend shows on a code-style page: each option has a key, an enabled state and, by kind, its value.
package com.jetbrains.rd.ide.model

import com.jetbrains.rd.framework.AbstractBuffer
import com.jetbrains.rd.framework.FrameworkMarshallers
import com.jetbrains.rd.framework.IAbstractDeclaration
import com.jetbrains.rd.framework.IIdentities
import com.jetbrains.rd.framework.IMarshaller
import com.jetbrains.rd.framework.RdId
import com.jetbrains.rd.framework.SerializationCtx
import com.jetbrains.rd.framework.AbstractPolymorphic
import com.jetbrains.rd.framework.list
import com.jetbrains.rd.framework.nullable
import com.jetbrains.rd.framework.readList
import com.jetbrains.rd.framework.writeList
import com.jetbrains.rd.framework.base.RdBindableBase
import com.jetbrains.rd.framework.impl.RdOptionalProperty
import com.jetbrains.rd.util.reactive.IOptProperty
import kotlin.reflect.KClass

abstract class CodeStyleOptionBase(val key: String, private val _isEnabled: RdOptionalProperty<Boolean>) : RdBindableBase() {
  val isEnabled: IOptProperty<Boolean> get() = _isEnabled
  /** The option's number on its page, its text, and the severity of the inspection tied to it, if any. */
  var id: Int = 0
  var description: String = key
  /** Set before the option is sent, so the severity is bound with it. */
  var severity: com.jetbrains.rider.model.Severity? = null
    set(value) { field = value; value?.let { bindableChildren.add("severity" to it) } }

  init {
    bindableChildren.add("isEnabled" to _isEnabled)
  }

  companion object : IAbstractDeclaration<CodeStyleOptionBase> {
    override fun readUnknownInstance(ctx: SerializationCtx, buffer: AbstractBuffer, unknownId: RdId, size: Int): CodeStyleOptionBase =
      throw IllegalStateException("Unknown code-style option type $unknownId")

    private val severitySerializer = com.jetbrains.rider.model.Severity.nullable()

    /** An option's common part on the wire: its id, key, number, text and severity, then what [readRest] reads of its kind. */
    internal fun <T : CodeStyleOptionBase> read(ctx: SerializationCtx, buffer: AbstractBuffer, readRest: (String) -> T): T {
      val rdid = RdId.read(buffer)
      val key = buffer.readString()
      val number = buffer.readInt()
      val text = buffer.readString()
      val severity = severitySerializer.read(ctx, buffer)
      return readRest(key).also { it.id = number; it.description = text; it.severity = severity; it.identify(CodeStyleReadIdentities, rdid) }
    }

    internal fun write(ctx: SerializationCtx, buffer: AbstractBuffer, value: CodeStyleOptionBase) {
      value.rdid.write(buffer)
      buffer.writeString(value.key)
      buffer.writeInt(value.id)
      buffer.writeString(value.description)
      severitySerializer.write(ctx, buffer, value.severity)
    }
  }
}

/** The code-style option kinds a protocol reads and writes. */
fun registerCodeStyleOptions(serializers: com.jetbrains.rd.framework.ISerializers) {
  for (m in listOf(CodeStyleNumericOption, CodeStyleBoolOption, CodeStyleEnumOption, CodeStyleFlaggedEnumOption, CodeStyleStringOption,
                   CodeStyleOrderedCollectionOption, CodeStyleGroupOption)) serializers.register(m)
}

/** A marshaller of an option kind: the common part, then [writeRest] and [readRest] of its own fields. */
private fun <T : CodeStyleOptionBase> optionMarshaller(type: KClass<T>, readRest: (SerializationCtx, AbstractBuffer, String) -> T,
                                                      writeRest: (SerializationCtx, AbstractBuffer, T) -> Unit = { _, _, _ -> }): IMarshaller<T> = object : IMarshaller<T> {
  override val _type: KClass<T> = type
  override val id: RdId get() = RdId.Null.mix(type.simpleName!!)
  // the option's values go with it, so the other side has them when it reads the option
  override fun read(ctx: SerializationCtx, buffer: AbstractBuffer): T = CodeStyleOptionBase.read(ctx, buffer) { key -> readRest(ctx, buffer, key) }
    .also { option -> option.bindableChildren.forEach { (it.second as? RdOptionalProperty<*>)?.readValue(ctx, buffer) } }
  override fun write(ctx: SerializationCtx, buffer: AbstractBuffer, value: T) {
    CodeStyleOptionBase.write(ctx, buffer, value)
    writeRest(ctx, buffer, value)
    value.bindableChildren.forEach { (it.second as? RdOptionalProperty<*>)?.writeValue(ctx, buffer) }
  }
}

private fun AbstractBuffer.readEnumValues(ctx: SerializationCtx) = readList { com.jetbrains.rider.model.EnumWithValue.read(ctx, this) }
private fun AbstractBuffer.writeEnumValues(ctx: SerializationCtx, values: List<com.jetbrains.rider.model.EnumWithValue>) =
  writeList(values) { com.jetbrains.rider.model.EnumWithValue.write(ctx, this, it) }

/** Entities read from the wire take the ids they were written with; they make no new ones. */
internal object CodeStyleReadIdentities : IIdentities {
  override fun next(parent: RdId): RdId = error("An option read from the wire makes no new ids")
}

/** A whole number between [min] and [max]. */
class CodeStyleNumericOption private constructor(
  key: String,
  val min: Int,
  val max: Int,
  isEnabled: RdOptionalProperty<Boolean>,
  private val _value: RdOptionalProperty<Int>
) : CodeStyleOptionBase(key, isEnabled) {
  constructor(key: String, min: Int, max: Int) : this(key, min, max, RdOptionalProperty(FrameworkMarshallers.Bool), RdOptionalProperty(FrameworkMarshallers.Int))

  val value: IOptProperty<Int> get() = _value

  init {
    bindableChildren.add("value" to _value)
  }

  override fun deepClone() = CodeStyleNumericOption(key, min, max)

  companion object : IMarshaller<CodeStyleNumericOption> by optionMarshaller(CodeStyleNumericOption::class,
    { _, buffer, key -> CodeStyleNumericOption(key, buffer.readInt(), buffer.readInt()) }, { _, buffer, value -> buffer.writeInt(value.min); buffer.writeInt(value.max) })
}

/** A yes/no option. */
class CodeStyleBoolOption(key: String) : CodeStyleOptionBase(key, RdOptionalProperty(FrameworkMarshallers.Bool)) {
  private val _value = RdOptionalProperty(FrameworkMarshallers.Bool)
  val value: IOptProperty<Boolean> get() = _value

  init {
    bindableChildren.add("value" to _value)
  }

  override fun deepClone() = CodeStyleBoolOption(key)

  companion object : IMarshaller<CodeStyleBoolOption> by optionMarshaller(CodeStyleBoolOption::class, { _, _, key -> CodeStyleBoolOption(key) })
}

/** One of [possibleValues], held as its number. */
class CodeStyleEnumOption(key: String, val possibleValues: List<com.jetbrains.rider.model.EnumWithValue>) : CodeStyleOptionBase(key, RdOptionalProperty(FrameworkMarshallers.Bool)) {
  private val _value = RdOptionalProperty(FrameworkMarshallers.Int)
  val value: IOptProperty<Int> get() = _value

  init {
    bindableChildren.add("value" to _value)
  }

  override fun deepClone() = CodeStyleEnumOption(key, possibleValues)

  companion object : IMarshaller<CodeStyleEnumOption> by optionMarshaller(CodeStyleEnumOption::class,
    { ctx, buffer, key -> CodeStyleEnumOption(key, buffer.readEnumValues(ctx)) }, { ctx, buffer, value -> buffer.writeEnumValues(ctx, value.possibleValues) })
}

/** The flags of a flagged enumeration that are set. */
data class CodeStyleFlags(val values: List<Int>)

/** Any set of [possibleValues], held as the numbers of the flags set. */
class CodeStyleFlaggedEnumOption(key: String, val possibleValues: List<com.jetbrains.rider.model.EnumWithValue>) : CodeStyleOptionBase(key, RdOptionalProperty(FrameworkMarshallers.Bool)) {
  private val _value = RdOptionalProperty(FrameworkMarshallers.create(CodeStyleFlags::class, { b -> CodeStyleFlags(List(b.readInt()) { b.readInt() }) },
                                                                          { b, v -> b.writeInt(v.values.size); v.values.forEach(b::writeInt) }))
  val value: IOptProperty<CodeStyleFlags> get() = _value

  init {
    bindableChildren.add("value" to _value)
  }

  override fun deepClone() = CodeStyleFlaggedEnumOption(key, possibleValues)

  companion object : IMarshaller<CodeStyleFlaggedEnumOption> by optionMarshaller(CodeStyleFlaggedEnumOption::class,
    { ctx, buffer, key -> CodeStyleFlaggedEnumOption(key, buffer.readEnumValues(ctx)) }, { ctx, buffer, value -> buffer.writeEnumValues(ctx, value.possibleValues) })
}

/** A line of text. */
class CodeStyleStringOption(key: String) : CodeStyleOptionBase(key, RdOptionalProperty(FrameworkMarshallers.Bool)) {
  private val _value = RdOptionalProperty(FrameworkMarshallers.String)
  val value: IOptProperty<String> get() = _value

  init {
    bindableChildren.add("value" to _value)
  }

  override fun deepClone() = CodeStyleStringOption(key)

  companion object : IMarshaller<CodeStyleStringOption> by optionMarshaller(CodeStyleStringOption::class, { _, _, key -> CodeStyleStringOption(key) })
}

/** Items in an order the user chooses. */
class CodeStyleOrderedCollectionOption(key: String) : CodeStyleOptionBase(key, RdOptionalProperty(FrameworkMarshallers.Bool)) {
  private val _value = RdOptionalProperty(FrameworkMarshallers.create(List::class, { b -> List(b.readInt()) { b.readString() } },
                                                                          { b, v -> b.writeInt(v.size); v.forEach { b.writeString(it as String) } }))
  @Suppress("UNCHECKED_CAST")
  val value: IOptProperty<List<String>> get() = _value as IOptProperty<List<String>>

  init {
    bindableChildren.add("value" to _value)
  }

  override fun deepClone() = CodeStyleOrderedCollectionOption(key)

  companion object : IMarshaller<CodeStyleOrderedCollectionOption> by optionMarshaller(CodeStyleOrderedCollectionOption::class, { _, _, key -> CodeStyleOrderedCollectionOption(key) })
}

/** A heading over other options. */
class CodeStyleGroupOption(key: String, val children: List<CodeStyleOptionBase>) : CodeStyleOptionBase(key, RdOptionalProperty(FrameworkMarshallers.Bool)) {
  init {
    children.forEachIndexed { i, child -> bindableChildren.add("child$i" to child) }
  }

  override fun deepClone() = CodeStyleGroupOption(key, children.map { it.deepClone() as CodeStyleOptionBase })

  companion object : IMarshaller<CodeStyleGroupOption> by optionMarshaller(CodeStyleGroupOption::class,
    { ctx, buffer, key -> CodeStyleGroupOption(key, childrenSerializer.read(ctx, buffer)) }, { ctx, buffer, value -> childrenSerializer.write(ctx, buffer, value.children) })
}

private val childrenSerializer = AbstractPolymorphic(CodeStyleOptionBase).list()
