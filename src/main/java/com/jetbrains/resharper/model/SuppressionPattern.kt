/*
 * Pairs a required errorText with an optional sentence in a data class. Its own equals and
 * hashCode replace the generated ones while comparing the same two fields. The marshaller writes
 * errorText directly, then sentence as a presence flag followed by the string when present.
 * Reading consumes the fields in that same order.
 */
package com.jetbrains.resharper.model

import com.jetbrains.rd.framework.AbstractBuffer
import com.jetbrains.rd.framework.IMarshaller
import com.jetbrains.rd.framework.RdId
import com.jetbrains.rd.framework.SerializationCtx
import com.jetbrains.rd.framework.writeNullable
import com.jetbrains.rd.util.string.IPrintable
import com.jetbrains.rd.util.string.PrettyPrinter
import com.jetbrains.rd.util.string.print
import kotlin.reflect.KClass

data class SuppressionPattern (
  val errorText: String,
  val sentence: String?
) : IPrintable {
  companion object : IMarshaller<SuppressionPattern> {
    override val _type: KClass<SuppressionPattern> = SuppressionPattern::class
    override val id: RdId get() = RdId(-6835234786185783216)

    @Suppress("UNCHECKED_CAST")
    override fun read(ctx: SerializationCtx, buffer: AbstractBuffer): SuppressionPattern  {
      // errorText is non-null, so it is read with no presence flag, matching write.
      val errorText = buffer.readString()
      // The flag must be read before the optional string, mirroring writeNullable in write.
      val sentence = if (buffer.readBoolean()) buffer.readString() else null
      return SuppressionPattern(errorText, sentence)
    }

    override fun write(ctx: SerializationCtx, buffer: AbstractBuffer, value: SuppressionPattern) {
      buffer.writeString(value.errorText)
      buffer.writeNullable(value.sentence) { buffer.writeString(it) }
    }

  }
  override fun equals(other: Any?): Boolean {
    if (this === other) return true
    if (other == null || other::class != this::class) return false

    other as SuppressionPattern

    if (errorText != other.errorText) return false
    if (sentence != other.sentence) return false

    return true
  }
  /**
   * With sentence null, the result is (0*31 + errorText.hashCode())*31 + 0, which is
   * errorText.hashCode()*31.
   */
  override fun hashCode(): Int  {
    var __r = 0
    __r = __r*31 + errorText.hashCode()
    __r = __r*31 + (if (sentence != null) sentence.hashCode() else 0)
    return __r
  }
  /**
   * A null sentence is still printed, so the output always shows both fields.
   */
  override fun print(printer: PrettyPrinter)  {
    printer.println("SuppressionPattern (")
    printer.indent {
      print("errorText = "); errorText.print(printer); println()
      print("sentence = "); sentence.print(printer); println()
    }
    printer.print(")")
  }
}
