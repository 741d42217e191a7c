/*
 * Request arguments for a context action, extending SqlRequestArgs with a highlighting name, start
 * offset, line endings and applied action class name. On the wire the inherited fields go first
 * (nullable id, dialectId, text), then this class's four fields. read mirrors that order but must
 * pass them to the constructor with its own fields first. equals and hashCode cover all seven
 * fields, and toString reuses print on a single-line printer.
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

class SqlContextActionArgs (
  val highlightingName: String,
  val startOffset: Int,
  val lineEndings: String,
  val appliedContextActionClass: String,
  id: String?,
  dialectId: String,
  text: String
 ) : SqlRequestArgs(id, dialectId, text) {

  companion object : IMarshaller<SqlContextActionArgs> {
    override val _type: KClass<SqlContextActionArgs> = SqlContextActionArgs::class
    override val id: RdId get() = RdId(1754684981647589319L)
    
    override fun read(ctx: SerializationCtx, buffer: AbstractBuffer): SqlContextActionArgs {
      val id = if (buffer.readBoolean()) buffer.readString() else null
      val dialectId = buffer.readString()
      val text = buffer.readString()
      val highlightingName = buffer.readString()
      val startOffset = buffer.readInt()
      val lineEndings = buffer.readString()
      val appliedContextActionClass = buffer.readString()
      // Constructor order differs from wire order: own fields first, then id, dialectId and text,
      // so swapping positions here would silently mix up same-typed strings.
      return SqlContextActionArgs (highlightingName, startOffset, lineEndings, appliedContextActionClass, id, dialectId, text)
    }
    
    override fun write(ctx: SerializationCtx, buffer: AbstractBuffer, value: SqlContextActionArgs)  {
      buffer.writeNullable(value.id) {buffer.writeString(it)}
      buffer.writeString(value.dialectId)
      buffer.writeString(value.text)
      buffer.writeString(value.highlightingName)
      buffer.writeInt(value.startOffset)
      buffer.writeString(value.lineEndings)
      buffer.writeString(value.appliedContextActionClass)
    }
  }
  override fun equals(other: Any?): Boolean  {
    if (this === other) return true
    // Unlike the other models, this compares against SqlContextActionArgs::class itself, so field
    // comparison happens only when other's runtime class is exactly SqlContextActionArgs.
    if (other == null || other::class != SqlContextActionArgs::class) return false
    
    val other_ = other as SqlContextActionArgs
    if (highlightingName != other_.highlightingName) return false
    if (startOffset != other_.startOffset) return false
    if (lineEndings != other_.lineEndings) return false
    if (appliedContextActionClass != other_.appliedContextActionClass) return false
    if (id != other_.id) return false
    if (dialectId != other_.dialectId) return false
    if (text != other_.text) return false
    
    return true
  }
  override fun hashCode(): Int  {
    var __r = 0
    __r = __r*31 + highlightingName.hashCode()
    __r = __r*31 + startOffset.hashCode()
    __r = __r*31 + lineEndings.hashCode()
    __r = __r*31 + appliedContextActionClass.hashCode()
    // A null id adds 0, so a null id and an id whose hash is 0 hash alike; equals still tells them
    // apart.
    __r = __r*31 + (if (id != null) id.hashCode() else 0)
    __r = __r*31 + dialectId.hashCode()
    __r = __r*31 + text.hashCode()
    return __r
  }
  override fun print(printer: PrettyPrinter)  {
    printer.println("SqlContextActionArgs (")
    printer.indent {
      print("highlightingName = "); highlightingName.print(printer); println()
      print("startOffset = "); startOffset.print(printer); println()
      print("lineEndings = "); lineEndings.print(printer); println()
      print("appliedContextActionClass = "); appliedContextActionClass.print(printer); println()
      print("id = "); id.print(printer); println()
      print("dialectId = "); dialectId.print(printer); println()
      print("text = "); text.print(printer); println()
    }
    printer.print(")")
  }
  /**
   * Produces the same text as print, but on one line, for example inside log messages.
   */
  override fun toString(): String  {
    val printer = PrettyPrinter().singleLine()
    print(printer)
    return printer.toString()
  }
}
