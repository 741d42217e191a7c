/*
 * Holds the three values used to apply a picked completion item (an index, a typed character and a
 * text range) and moves them through an rd protocol buffer. The companion object is the
 * marshaller: write emits the index as an Int, then the character as a Char, then hands the range
 * to RdTextRange's own marshaller. read consumes them in that same order and rebuilds the object.
 * equals, hashCode and print are written out by hand over the same three fields, while toString
 * stays the data class default.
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

data class SqlCompletionApplicationArgs (
    val lookupItemIndex: Int,
    val completionChar: Char,
    val selectionRange: RdTextRange
) : IPrintable {
    
    companion object : IMarshaller<SqlCompletionApplicationArgs> {
        override val _type: KClass<SqlCompletionApplicationArgs> = SqlCompletionApplicationArgs::class
        /**
         * The getter builds a new RdId from the same fixed constant on every access, so the id for
         * this type never varies at runtime.
         */
        override val id: RdId get() = RdId(-8265814402141359530)
        
        override fun write(ctx: SerializationCtx, buffer: AbstractBuffer, value: SqlCompletionApplicationArgs)  {
            buffer.writeInt(value.lookupItemIndex)
            buffer.writeChar(value.completionChar)
            RdTextRange.write(ctx, buffer, value.selectionRange)
        }
        
        /**
         * The buffer carries no field names, so reads must follow write's order exactly; swapping
         * two reads would misinterpret every later byte.
         */
        override fun read(ctx: SerializationCtx, buffer: AbstractBuffer): SqlCompletionApplicationArgs  {
            val lookupItemIndex  = buffer.readInt()
            val completionChar  = buffer.readChar()
            val selectionRange  = RdTextRange.read(ctx, buffer)
            return SqlCompletionApplicationArgs(lookupItemIndex, completionChar, selectionRange)
        }
        
        
    }
    //equals trait
    override fun equals(other: Any?): Boolean  {
        if (this === other) return true
        if (other == null || other::class != this::class) return false
        
        other as SqlCompletionApplicationArgs
        
        if (lookupItemIndex != other.lookupItemIndex) return false
        if (completionChar != other.completionChar) return false
        if (selectionRange != other.selectionRange) return false
        
        return true
    }
    //hash code trait
    override fun hashCode(): Int  {
        // Standard 31-multiplier fold: index 2 and char 'a' (code 97) give (2*31+97)*31 = 4929
        // before the range's hash is added.
        var __r = 0
        __r = __r*31 + lookupItemIndex.hashCode()
        __r = __r*31 + completionChar.hashCode()
        __r = __r*31 + selectionRange.hashCode()
        return __r
    }
    //pretty print
    override fun print(printer: PrettyPrinter)  {
        printer.println("SqlCompletionApplicationArgs (")
        printer.indent {
            print("lookupItemIndex = "); lookupItemIndex.print(printer); println()
            print("completionChar = "); completionChar.print(printer); println()
            print("selectionRange = "); selectionRange.print(printer); println()
        }
        printer.print(")")
    }
}
