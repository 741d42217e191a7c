// Stand-in for the host's protocol model of a settings value as both sides know it (string, number, flag or none).
package com.jetbrains.rd.ide.model

import com.jetbrains.rd.framework.AbstractBuffer
import com.jetbrains.rd.framework.IAbstractDeclaration
import com.jetbrains.rd.framework.IMarshaller
import com.jetbrains.rd.framework.RdId
import com.jetbrains.rd.framework.SerializationCtx
import com.jetbrains.rd.util.string.IPrintable
import com.jetbrains.rd.util.string.PrettyPrinter
import kotlin.reflect.KClass

abstract class PredefinedValue : IPrintable {
  override fun print(printer: PrettyPrinter) {
    printer.print(toString())
  }

  companion object : IAbstractDeclaration<PredefinedValue> {
    /**
     * This stub reads an unknown kind of value by reading and dropping its size bytes and
     * returning a NullValue, so the kind and content are lost. Models generated by the rd
     * framework instead keep the unknown kind's id and bytes in an unknown-kind instance.
     */
    override fun readUnknownInstance(ctx: SerializationCtx, buffer: AbstractBuffer, unknownId: RdId, size: Int): PredefinedValue {
      buffer.readByteArrayRaw(ByteArray(size))
      return NullValue()
    }
  }
}

data class StringValue(val value: String) : PredefinedValue() {
  companion object : IMarshaller<StringValue> {
    override val _type: KClass<StringValue> = StringValue::class
    override val id: RdId get() = RdId.Null.mix("StringValue")
    override fun read(ctx: SerializationCtx, buffer: AbstractBuffer) = StringValue(buffer.readString())
    override fun write(ctx: SerializationCtx, buffer: AbstractBuffer, value: StringValue) = buffer.writeString(value.value)
  }
}

data class IntegerValue(val value: Int) : PredefinedValue() {
  companion object : IMarshaller<IntegerValue> {
    override val _type: KClass<IntegerValue> = IntegerValue::class
    override val id: RdId get() = RdId.Null.mix("IntegerValue")
    override fun read(ctx: SerializationCtx, buffer: AbstractBuffer) = IntegerValue(buffer.readInt())
    override fun write(ctx: SerializationCtx, buffer: AbstractBuffer, value: IntegerValue) = buffer.writeInt(value.value)
  }
}

data class LongValue(val value: Long) : PredefinedValue() {
  companion object : IMarshaller<LongValue> {
    override val _type: KClass<LongValue> = LongValue::class
    override val id: RdId get() = RdId.Null.mix("LongValue")
    override fun read(ctx: SerializationCtx, buffer: AbstractBuffer) = LongValue(buffer.readLong())
    override fun write(ctx: SerializationCtx, buffer: AbstractBuffer, value: LongValue) = buffer.writeLong(value.value)
  }
}

data class BooleanValue(val value: Boolean) : PredefinedValue() {
  companion object : IMarshaller<BooleanValue> {
    override val _type: KClass<BooleanValue> = BooleanValue::class
    override val id: RdId get() = RdId.Null.mix("BooleanValue")
    override fun read(ctx: SerializationCtx, buffer: AbstractBuffer) = BooleanValue(buffer.readBoolean())
    override fun write(ctx: SerializationCtx, buffer: AbstractBuffer, value: BooleanValue) = buffer.writeBoolean(value.value)
  }
}

data class DoubleValue(val value: Double) : PredefinedValue() {
  companion object : IMarshaller<DoubleValue> {
    override val _type: KClass<DoubleValue> = DoubleValue::class
    override val id: RdId get() = RdId.Null.mix("DoubleValue")
    override fun read(ctx: SerializationCtx, buffer: AbstractBuffer) = DoubleValue(buffer.readDouble())
    override fun write(ctx: SerializationCtx, buffer: AbstractBuffer, value: DoubleValue) = buffer.writeDouble(value.value)
  }
}

class NullValue : PredefinedValue() {
  override fun equals(other: Any?) = other is NullValue
  override fun hashCode() = 0
  override fun toString() = "NullValue"

  companion object : IMarshaller<NullValue> {
    override val _type: KClass<NullValue> = NullValue::class
    override val id: RdId get() = RdId.Null.mix("NullValue")
    override fun read(ctx: SerializationCtx, buffer: AbstractBuffer) = NullValue()
    override fun write(ctx: SerializationCtx, buffer: AbstractBuffer, value: NullValue) {}
  }
}
