/*
 * Describes a syntax-highlighting result as a text range, an optional tooltip and an optional
 * text-attributes key. Its marshaller reads and writes the fields in the order range, toolTip,
 * intellijTextAttributesKey, so the key comes last on the wire although it is the first
 * constructor parameter. Each nullable string is encoded as a boolean presence flag followed by
 * the string only when the flag is true. Equality, hashing and printing cover all three fields.
 */
package com.jetbrains.resharper.model

import com.jetbrains.rd.framework.AbstractBuffer
import com.jetbrains.rd.framework.IMarshaller
import com.jetbrains.rd.framework.RdId
import com.jetbrains.rd.framework.SerializationCtx
import com.jetbrains.rd.framework.writeNullable
import com.jetbrains.rd.util.string.PrettyPrinter
import com.jetbrains.rd.util.string.print
import kotlin.reflect.KClass

class SqlSyntaxHighlightingResultItem (
  val intellijTextAttributesKey: String?,
  range: RdTextRange,
  toolTip: String?
) : SqlHighlightingResultItem(range, toolTip) {
  companion object : IMarshaller<SqlSyntaxHighlightingResultItem> {
    override val _type: KClass<SqlSyntaxHighlightingResultItem> = SqlSyntaxHighlightingResultItem::class
    override val id: RdId get() = RdId(-1451745192205747140)

    @Suppress("UNCHECKED_CAST")
    override fun read(ctx: SerializationCtx, buffer: AbstractBuffer): SqlSyntaxHighlightingResultItem  {
      // Read order must mirror the write order below. Swapping any two steps would misread every
      // later field.
      val range = RdTextRange.read(ctx, buffer)
      // A false flag means no string follows, and the value becomes null.
      val toolTip = if (buffer.readBoolean()) buffer.readString() else null
      val intellijTextAttributesKey = if (buffer.readBoolean()) buffer.readString() else null
      // Arguments are reordered here because the wire order differs from the constructor order.
      return SqlSyntaxHighlightingResultItem(intellijTextAttributesKey, range, toolTip)
    }

    override fun write(ctx: SerializationCtx, buffer: AbstractBuffer, value: SqlSyntaxHighlightingResultItem) {
      RdTextRange.write(ctx, buffer, value.range)
      buffer.writeNullable(value.toolTip) { buffer.writeString(it) }
      buffer.writeNullable(value.intellijTextAttributesKey) { buffer.writeString(it) }
    }

  }
  /**
   * The exact-class check means an item of another SqlHighlightingResultItem subclass is never
   * equal, even with the same range and toolTip.
   */
  override fun equals(other: Any?): Boolean {
    if (this === other) return true
    if (other == null || other::class != this::class) return false

    other as SqlSyntaxHighlightingResultItem

    if (intellijTextAttributesKey != other.intellijTextAttributesKey) return false
    if (range != other.range) return false
    if (toolTip != other.toolTip) return false

    return true
  }
  /**
   * With both nullable fields null, the result is (0*31 + range.hashCode())*31 + 0, which is
   * range.hashCode()*31.
   */
  override fun hashCode(): Int  {
    var __r = 0
    __r = __r*31 + (if (intellijTextAttributesKey != null) intellijTextAttributesKey.hashCode() else 0)
    __r = __r*31 + range.hashCode()
    __r = __r*31 + (if (toolTip != null) toolTip.hashCode() else 0)
    return __r
  }

  /**
   * Prints nested fields through their own print so they share the printer's indentation.
   */
  override fun print(printer: PrettyPrinter)  {
    printer.println("SqlSyntaxHighlightingResultItem (")
    printer.indent {
      print("intellijTextAttributesKey = "); intellijTextAttributesKey.print(printer); println()
      print("range = "); range.print(printer); println()
      print("toolTip = "); toolTip.print(printer); println()
    }
    printer.print(")")
  }
}
