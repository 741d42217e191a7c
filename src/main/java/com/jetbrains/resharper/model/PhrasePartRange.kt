/*
 * Tags a text range with a PhrasePartKind so it can be sent over rd. The companion marshaller
 * writes the range through RdTextRange's own marshaller and then the kind as an enum. read
 * consumes the two values in that same order. Equality, hashing and print all use both fields.
 */
package com.jetbrains.resharper.model

import com.jetbrains.rd.framework.AbstractBuffer
import com.jetbrains.rd.framework.IMarshaller
import com.jetbrains.rd.framework.RdId
import com.jetbrains.rd.framework.SerializationCtx
import com.jetbrains.rd.framework.readEnum
import com.jetbrains.rd.framework.writeEnum
import com.jetbrains.rd.util.string.IPrintable
import com.jetbrains.rd.util.string.PrettyPrinter
import com.jetbrains.rd.util.string.print
import kotlin.reflect.KClass

data class PhrasePartRange(
        val range: RdTextRange,
        val kind: PhrasePartKind
) : IPrintable {
    
    companion object : IMarshaller<PhrasePartRange> {
        override val _type: KClass<PhrasePartRange> = PhrasePartRange::class
        override val id: RdId get() = RdId(7816685975924086206)
        
        @Suppress("UNCHECKED_CAST")
        override fun read(ctx: SerializationCtx, buffer: AbstractBuffer): PhrasePartRange  {
            val range = RdTextRange.read(ctx, buffer)
            // The kind follows the range, matching the order in write.
            val kind = buffer.readEnum<PhrasePartKind>()
            val res = PhrasePartRange(
                range,
                kind
            )
            return res
        }
        
        override fun write(ctx: SerializationCtx, buffer: AbstractBuffer, value: PhrasePartRange)  {
            RdTextRange.write(ctx, buffer, value.range)
            buffer.writeEnum(value.kind)
        }
        
        
        
    }
    //equals trait
    override fun equals(other: Any?): Boolean  {
        if (this === other) return true
        if (other == null || other::class != this::class) return false
        
        other as PhrasePartRange
        
        if (range != other.range) return false
        // Both fields must match. Two values with the same range but different kinds are unequal.
        if (kind != other.kind) return false
        
        return true
    }
    //hash code trait
    override fun hashCode(): Int  {
        var __r = 0
        __r = __r*31 + range.hashCode()
        // With a range hash of 2 and a kind hash of 5, the result is (0*31+2)*31+5 = 67. On the
        // JVM an enum's hashCode is identity-based, so this value can differ between runs even for
        // equal values.
        __r = __r*31 + kind.hashCode()
        return __r
    }
    //pretty print
    override fun print(printer: PrettyPrinter)  {
        printer.println("PhrasePartRange (")
        printer.indent {
            print("range = "); range.print(printer); println()
            print("kind = "); kind.print(printer); println()
        }
        printer.print(")")
    }
}
