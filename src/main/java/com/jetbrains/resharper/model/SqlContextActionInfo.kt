/*
 * Describes one context action by its class name, a SqlContextActionKind and presentation text,
 * for transfer over the rd protocol. The marshaller writes the two strings around the kind, which
 * is encoded as its enum ordinal. read takes the same three values back in order. equals, hashCode
 * and print each work over all three fields.
 */
package com.jetbrains.resharper.model

import com.jetbrains.rd.framework.AbstractBuffer
import com.jetbrains.rd.framework.IMarshaller
import com.jetbrains.rd.framework.RdId
import com.jetbrains.rd.framework.SerializationCtx
import com.jetbrains.rd.framework.readEnum
import com.jetbrains.rd.util.string.IPrintable
import com.jetbrains.rd.util.string.PrettyPrinter
import com.jetbrains.rd.util.string.print
import kotlin.reflect.KClass

data class SqlContextActionInfo (
  val className: String,
  val kind: SqlContextActionKind,
  val presentationText: String
 ) : IPrintable {

  companion object : IMarshaller<SqlContextActionInfo> {
    override val _type: KClass<SqlContextActionInfo> = SqlContextActionInfo::class
    override val id: RdId get() = RdId(1754684981647823768L)
    
    override fun read(ctx: SerializationCtx, buffer: AbstractBuffer): SqlContextActionInfo {
      val className = buffer.readString()
      val kind = buffer.readEnum<SqlContextActionKind>()
      val presentationText = buffer.readString()
      return SqlContextActionInfo (className, kind, presentationText)
    }
    
    override fun write(ctx: SerializationCtx, buffer: AbstractBuffer, value: SqlContextActionInfo)  {
      buffer.writeString(value.className)
      // Only the ordinal is sent, not the constant's name, so both sides must declare
      // SqlContextActionKind in the same order.
      buffer.writeInt(value.kind.ordinal)
      buffer.writeString(value.presentationText)
    }
  }
  override fun equals(other: Any?): Boolean  {
    if (this === other) return true
    if (other == null || other::class != this::class) return false
    
    val other_ = other as SqlContextActionInfo
    if (className != other_.className) return false
    if (kind != other_.kind) return false
    if (presentationText != other_.presentationText) return false
    
    return true
  }
  override fun hashCode(): Int  {
    var __r = 0
    __r = __r*31 + className.hashCode()
    // Enum hashCode is identity-based, so this hash is stable within one process but can differ
    // between runs for equal values.
    __r = __r*31 + kind.hashCode()
    __r = __r*31 + presentationText.hashCode()
    return __r
  }
  /**
   * Prints the kind through its own print, inside an indented block closed by ")".
   */
  override fun print(printer: PrettyPrinter)  {
    printer.println("SqlContextActionInfo (")
    printer.indent {
      print("className = "); className.print(printer); println()
      print("kind = "); kind.print(printer); println()
      print("presentationText = "); presentationText.print(printer); println()
    }
    printer.print(")")
  }
}
