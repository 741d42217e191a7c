/*
 * Holds SQL request arguments (optional id, dialect id, text) together with an unknownId and raw
 * unknownBytes that the other fields do not describe. Its marshaller can only write: it emits the
 * three known fields and then the stored bytes. Reading through the marshaller always throws, so
 * instances must be built through the constructor. Equality, hashing and printing look only at id,
 * dialectId and text, never at unknownId or unknownBytes.
 */
package com.jetbrains.resharper.model

import com.jetbrains.rd.framework.AbstractBuffer
import com.jetbrains.rd.framework.IMarshaller
import com.jetbrains.rd.framework.IUnknownInstance
import com.jetbrains.rd.framework.RdId
import com.jetbrains.rd.framework.SerializationCtx
import com.jetbrains.rd.framework.writeNullable
import com.jetbrains.rd.util.string.PrettyPrinter
import com.jetbrains.rd.util.string.print
import kotlin.NotImplementedError
import kotlin.reflect.KClass

class SqlRequestArgs_Unknown constructor(
  id: String?,
  dialectId: String,
  text: String,
  override val unknownId: RdId,
  val unknownBytes: ByteArray
) : SqlRequestArgs(id, dialectId, text), IUnknownInstance {
  companion object : IMarshaller<SqlRequestArgs_Unknown> {
    override val _type: KClass<SqlRequestArgs_Unknown> = SqlRequestArgs_Unknown::class
    override val id: RdId get() = RdId(4147888303635951164)

    /**
     * Always throws NotImplementedError, whatever the buffer holds.
     */
    override fun read(ctx: SerializationCtx, buffer: AbstractBuffer): SqlRequestArgs_Unknown = throw NotImplementedError("Unknown instances should not be read via serializer")

    override fun write(ctx: SerializationCtx, buffer: AbstractBuffer, value: SqlRequestArgs_Unknown) {
      // A null id is written as a nullable marker rather than a string, so dialectId and text
      // always follow it.
      buffer.writeNullable(value.id) { buffer.writeString(it) }
      buffer.writeString(value.dialectId)
      buffer.writeString(value.text)
      // The stored bytes are written after text, so they always come last in the output.
      buffer.writeByteArrayRaw(value.unknownBytes)
    }

  }
  /**
   * Two instances that differ only in unknownId or unknownBytes compare equal. The exact-class
   * check keeps a plain SqlRequestArgs with the same fields unequal.
   */
  override fun equals(other: Any?): Boolean {
    if (this === other) return true
    if (other == null || other::class != this::class) return false

    other as SqlRequestArgs_Unknown

    if (id != other.id) return false
    if (dialectId != other.dialectId) return false
    if (text != other.text) return false

    return true
  }
  /**
   * Hashes the same three fields that equals compares, which keeps equal instances at equal
   * hashes. A null id adds 0 before the multiply by 31.
   */
  override fun hashCode(): Int  {
    var __r = 0
    __r = __r*31 + (if (id != null) id.hashCode() else 0)
    __r = __r*31 + dialectId.hashCode()
    __r = __r*31 + text.hashCode()
    return __r
  }

  override fun print(printer: PrettyPrinter)  {
    printer.println("SqlRequestArgs_Unknown (")
    printer.indent {
      print("id = "); id.print(printer); println()
      print("dialectId = "); dialectId.print(printer); println()
      print("text = "); text.print(printer); println()
    }
    printer.print(")")
  }
}
