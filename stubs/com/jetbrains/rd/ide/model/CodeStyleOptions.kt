// Stand-in for the host's protocol models of code-style options the backend shows on a code-style page: each option has a key, an enabled state and, by kind, its value.
package com.jetbrains.rd.ide.model

import com.jetbrains.rd.framework.AbstractBuffer
import com.jetbrains.rd.framework.FrameworkMarshallers
import com.jetbrains.rd.framework.IAbstractDeclaration
import com.jetbrains.rd.framework.IIdentities
import com.jetbrains.rd.framework.IMarshaller
import com.jetbrains.rd.framework.RdId
import com.jetbrains.rd.framework.SerializationCtx
import com.jetbrains.rd.framework.base.RdBindableBase
import com.jetbrains.rd.framework.impl.RdOptionalProperty
import com.jetbrains.rd.util.reactive.IOptProperty
import kotlin.reflect.KClass

abstract class CodeStyleOptionBase(val key: String, private val _isEnabled: RdOptionalProperty<Boolean>) : RdBindableBase() {
  val isEnabled: IOptProperty<Boolean> get() = _isEnabled
  /** The option's number on its page, its text, and the severity of the inspection tied to it, if any. */
  var id: Int = 0
  var description: String = key
  var severity: com.jetbrains.rider.model.Severity? = null

  init {
    bindableChildren.add("isEnabled" to _isEnabled)
  }

  companion object : IAbstractDeclaration<CodeStyleOptionBase> {
    override fun readUnknownInstance(ctx: SerializationCtx, buffer: AbstractBuffer, unknownId: RdId, size: Int): CodeStyleOptionBase =
      throw IllegalStateException("Unknown code-style option type $unknownId")
  }
}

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

  companion object : IMarshaller<CodeStyleNumericOption> {
    override val _type: KClass<CodeStyleNumericOption> = CodeStyleNumericOption::class
    override val id: RdId get() = RdId.Null.mix("CodeStyleNumericOption")

    override fun read(ctx: SerializationCtx, buffer: AbstractBuffer): CodeStyleNumericOption {
      val id = RdId.read(buffer)
      return CodeStyleNumericOption(buffer.readString(), buffer.readInt(), buffer.readInt()).also { it.identify(CodeStyleReadIdentities, id) }
    }

    override fun write(ctx: SerializationCtx, buffer: AbstractBuffer, value: CodeStyleNumericOption) {
      value.rdid.write(buffer)
      buffer.writeString(value.key)
      buffer.writeInt(value.min)
      buffer.writeInt(value.max)
    }
  }
}

/** A yes/no option. */
class CodeStyleBoolOption(key: String) : CodeStyleOptionBase(key, RdOptionalProperty(FrameworkMarshallers.Bool)) {
  private val _value = RdOptionalProperty(FrameworkMarshallers.Bool)
  val value: IOptProperty<Boolean> get() = _value

  init {
    bindableChildren.add("value" to _value)
  }

  override fun deepClone() = CodeStyleBoolOption(key)
}

/** One of [possibleValues], held as its number. */
class CodeStyleEnumOption(key: String, val possibleValues: List<com.jetbrains.rider.model.EnumWithValue>) : CodeStyleOptionBase(key, RdOptionalProperty(FrameworkMarshallers.Bool)) {
  private val _value = RdOptionalProperty(FrameworkMarshallers.Int)
  val value: IOptProperty<Int> get() = _value

  init {
    bindableChildren.add("value" to _value)
  }

  override fun deepClone() = CodeStyleEnumOption(key, possibleValues)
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
}

/** A line of text. */
class CodeStyleStringOption(key: String) : CodeStyleOptionBase(key, RdOptionalProperty(FrameworkMarshallers.Bool)) {
  private val _value = RdOptionalProperty(FrameworkMarshallers.String)
  val value: IOptProperty<String> get() = _value

  init {
    bindableChildren.add("value" to _value)
  }

  override fun deepClone() = CodeStyleStringOption(key)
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
}

/** A heading over other options. */
class CodeStyleGroupOption(key: String, val children: List<CodeStyleOptionBase>) : CodeStyleOptionBase(key, RdOptionalProperty(FrameworkMarshallers.Bool)) {
  init {
    children.forEachIndexed { i, child -> bindableChildren.add("child$i" to child) }
  }

  override fun deepClone() = CodeStyleGroupOption(key, children.map { it.deepClone() as CodeStyleOptionBase })
}
