/*
 * Defines an immutable start and end offset pair together with its rd marshaller. The marshaller
 * writes the two offsets as ints and reads them back in the same order. Equality and hashing use
 * both offsets, and print renders them through PrettyPrinter.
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


data class RdTextRange (
    val startOffset: Int,
    val endOffset: Int,
) : IPrintable {
    //companion
    
    companion object : IMarshaller<RdTextRange> {
        override val _type: KClass<RdTextRange> = RdTextRange::class
        override val id: RdId get() = RdId(552689074301505515)
        
        @Suppress("UNUSED_ANONYMOUS_PARAMETER")
        override fun read(ctx: SerializationCtx, buffer: AbstractBuffer): RdTextRange  {
            // Offsets are read in write's order, start then end. Nothing checks that start is not
            // after end, so any pair that is written comes back unchanged.
            val startOffset = buffer.readInt()
            val endOffset = buffer.readInt()
            return RdTextRange(startOffset, endOffset)
        }
        
        override fun write(ctx: SerializationCtx, buffer: AbstractBuffer, value: RdTextRange)  {
            // The write order here must stay matched to read, because the buffer carries no field
            // names.
            buffer.writeInt(value.startOffset)
            buffer.writeInt(value.endOffset)
        }
        
        
    }
    //equals trait
    override fun equals(other: Any?): Boolean  {
        if (this === other) return true
        if (other == null || other.javaClass != javaClass) return false
        
        other as RdTextRange
        
        if (startOffset != other.startOffset) return false
        if (endOffset != other.endOffset) return false
        
        return true
    }
    //hash code trait
    override fun hashCode(): Int  {
        var result = 0
        // Because the sum begins at 0, the hash equals startOffset*31 + endOffset. For the range 3
        // to 7 it is 3*31+7 = 100.
        result = result * 31 + startOffset.hashCode()
        result = result * 31 + endOffset.hashCode()
        return result
    }
    //pretty print
    override fun print(printer: PrettyPrinter)  {
        printer.println("RdTextRange (")
        printer.indent {
            print("startOffset = "); startOffset.print(printer); println()
            print("endOffset = "); endOffset.print(printer); println()
        }
        printer.print(")")
    }
}
