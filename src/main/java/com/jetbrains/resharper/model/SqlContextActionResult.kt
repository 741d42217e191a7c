/*
 * Carries the result text with an optional caret offset and an optional selection range, and
 * defines its rd wire format. The companion marshaller writes the text first. Each nullable field
 * follows as a presence boolean and then its value. The read side consumes the fields in that same
 * order, so read and write must always change together. Equality and the hash combine all three
 * fields, and print renders them through the file-private printFields helper.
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

data class SqlContextActionResult (
    val text: String,
    val caretOffset: Int?,
    val selectionRange: RdTextRange?
) : IPrintable {
    
    companion object : IMarshaller<SqlContextActionResult> {
        override val _type: KClass<SqlContextActionResult> = SqlContextActionResult::class
        
        override val id: RdId get() = RdId(7598556656239191175L)
        
        override fun read(ctx: SerializationCtx, buffer: AbstractBuffer): SqlContextActionResult  {
            val text = buffer.readString()
            // A false flag leaves the field null and reads no Int, which mirrors the presence flag
            // that writeNullable emits in write.
            val caretOffset = if (buffer.readBoolean()) buffer.readInt() else null
            // The range decoding is delegated to RdTextRange's own marshaller, so its layout is
            // defined there.
            val selectionRange = if (buffer.readBoolean()) RdTextRange.read(ctx, buffer) else null
            return SqlContextActionResult(text, caretOffset, selectionRange)
        }
        
        override fun write(ctx: SerializationCtx, buffer: AbstractBuffer, value: SqlContextActionResult)  {
            buffer.writeString(value.text)
            // A null caretOffset becomes only a false flag, and the helper runs only for a
            // non-null value.
            buffer.writeNullable(value.caretOffset) { writeCaretOffset(buffer, it) }
            buffer.writeNullable(value.selectionRange) { writeSelectionRange(ctx, buffer, it) }
        }
        
        
        private fun writeCaretOffset(buffer: AbstractBuffer, it: Int) {
            buffer.writeInt(it)
        }
        
        private fun writeSelectionRange(ctx: SerializationCtx, buffer: AbstractBuffer, it: RdTextRange) {
            RdTextRange.write(ctx, buffer, it)
        }
        
        
    }
    
    //equals trait
    override fun equals(other: Any?): Boolean  {
        if (this === other) return true
        // An exact class match is required, so an instance of another class never equals this one
        // even if its fields match.
        if (other == null || other::class != this::class) return false
        
        other as SqlContextActionResult
        
        if (text != other.text) return false
        if (caretOffset != other.caretOffset) return false
        if (selectionRange != other.selectionRange) return false
        
        return true
    }
    
    //hash code trait
    override fun hashCode(): Int  {
        var __r = 0
        __r = __r*31 + text.hashCode()
        // A null field adds 0. With a text hash h and both optional fields null, the result is
        // (h*31+0)*31+0 = 961h.
        __r = __r*31 + if (caretOffset != null) caretOffset.hashCode() else 0
        __r = __r*31 + if (selectionRange != null) selectionRange.hashCode() else 0
        return __r
    }
    //pretty print
    override fun print(printer: PrettyPrinter) {
        printer.println("SqlContextActionResult (")
        printer.indent {
            printFields(this@SqlContextActionResult, printer, this)
        }
        printer.print(")")
    }
}

/**
 * Field labels and line breaks go to the indented printer, and values go to the printer passed
 * from print.
 */
private fun printFields(result: SqlContextActionResult, printer: PrettyPrinter, indent: PrettyPrinter) {
    indent.print("text = ") 
    result.text.print(printer)
    indent.println()
    indent.print("caretOffset = ") 
    result.caretOffset.print(printer)
    indent.println()
    indent.print("selectionRange = ") 
    result.selectionRange.print(printer)
    indent.println()
}
