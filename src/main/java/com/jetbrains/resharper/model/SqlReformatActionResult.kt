/*
 * Holds the outcome of a SQL reformat: the rewritten text and where the caret should land in it.
 * The companion marshaller sends formattedText and then newCaretOffset, and read consumes them in
 * that same order.
 */
package com.jetbrains.resharper.model

import com.jetbrains.rd.framework.AbstractBuffer
import com.jetbrains.rd.framework.IMarshaller
import com.jetbrains.rd.framework.RdId
import com.jetbrains.rd.framework.SerializationCtx
import com.jetbrains.rd.util.string.IPrintable
import com.jetbrains.rd.util.string.PrettyPrinter
import com.jetbrains.rd.util.string.print
import kotlin.reflect.KClass

/**
 * Declared as a data class, yet equals, hashCode and print are overridden explicitly below; the
 * overrides compare and hash both properties.
 */
data class SqlReformatActionResult (
    val formattedText: String,
    val newCaretOffset: Int
) : IPrintable {
    
    companion object : IMarshaller<SqlReformatActionResult> {
        override val _type: KClass<SqlReformatActionResult> = SqlReformatActionResult::class
        override val id: RdId get() = RdId(4375075195619687512)
        
        override fun read(ctx: SerializationCtx, buffer: AbstractBuffer): SqlReformatActionResult  {
            val formattedText = buffer.readString()
            val newCaretOffset = buffer.readInt()
            return SqlReformatActionResult(formattedText, newCaretOffset)
        }
        
        /**
         * The string-then-int order here must stay in step with read.
         */
        override fun write(ctx: SerializationCtx, buffer: AbstractBuffer, value: SqlReformatActionResult)  {
            buffer.writeString(value.formattedText)
            buffer.writeInt(value.newCaretOffset)
        }
        
        
    }
    //equals trait
    override fun equals(other: Any?): Boolean  {
        if (this === other) return true
        if (other == null || other::class != this::class) return false
        
        other as SqlReformatActionResult
        
        if (formattedText != other.formattedText) return false
        if (newCaretOffset != other.newCaretOffset) return false
        
        return true
    }
    //hash code trait
    override fun hashCode(): Int  {
        // Reduces to formattedText.hashCode() * 31 + newCaretOffset; for a text hash of 2 and an
        // offset of 5 that gives 2 * 31 + 5 = 67.
        var __r = 0
        __r = __r*31 + formattedText.hashCode()
        __r = __r*31 + newCaretOffset.hashCode()
        return __r
    }
    //pretty print
    override fun print(printer: PrettyPrinter)  {
        // Prints both properties on indented lines between the type name and a closing
        // parenthesis.
        printer.println("SqlReformatActionResult (") 
        printer.indent { 
            print("formattedText = "); formattedText.print(printer); println()
            print("newCaretOffset = "); newCaretOffset.print(printer); println()
        }
        printer.print(")") 
    }
}
