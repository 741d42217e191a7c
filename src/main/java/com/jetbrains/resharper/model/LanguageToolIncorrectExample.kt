/*
 * Holds an example sentence and its list of corrections. It travels over rd as part of
 * LanguageToolCheckResultItem. The companion marshaller writes the example and then the
 * corrections, and read takes them back in that order. equals, hashCode and print each cover both
 * fields.
 */
package com.jetbrains.resharper.model

import com.jetbrains.rd.framework.AbstractBuffer
import com.jetbrains.rd.framework.IMarshaller
import com.jetbrains.rd.framework.RdId
import com.jetbrains.rd.framework.SerializationCtx
import com.jetbrains.rd.framework.readList
import com.jetbrains.rd.framework.writeList
import com.jetbrains.rd.util.string.IPrintable
import com.jetbrains.rd.util.string.PrettyPrinter
import com.jetbrains.rd.util.string.print
import kotlin.reflect.KClass

data class LanguageToolIncorrectExample(
        val example: String,
        val corrections: List<String>
) : IPrintable {
    
    companion object : IMarshaller<LanguageToolIncorrectExample> {
        override val _type: KClass<LanguageToolIncorrectExample> = LanguageToolIncorrectExample::class
        /**
         * A fixed constant that identifies this type to the rd framework.
         */
        override val id: RdId get() = RdId(659463204510920936)
        
        @Suppress("UNCHECKED_CAST")
        override fun read(ctx: SerializationCtx, buffer: AbstractBuffer): LanguageToolIncorrectExample  {
            // The string must come before the list, as in write. Reversing the order on only one
            // side would misread the buffer.
            val example = buffer.readString()
            val corrections = buffer.readList { buffer.readString() }
            val res = LanguageToolIncorrectExample(
                example,
                corrections
            )
            return res
        }
        
        override fun write(ctx: SerializationCtx, buffer: AbstractBuffer, value: LanguageToolIncorrectExample)  {
            buffer.writeString(value.example)
            buffer.writeList(value.corrections) { v -> buffer.writeString(v)}
        }
        
        
        
    }
    //equals trait
    override fun equals(other: Any?): Boolean  {
        if (this === other) return true
        if (other == null || other::class != this::class) return false
        
        other as LanguageToolIncorrectExample
        
        if (example != other.example) return false
        // Corrections are compared element by element in order. The same corrections listed
        // differently make the examples unequal.
        if (corrections != other.corrections) return false
        
        return true
    }
    //hash code trait
    override fun hashCode(): Int  {
        var __r = 0
        // For example, with an example hash of 3 and a corrections hash of 4, the result is
        // (0*31+3)*31+4 = 97.
        __r = __r*31 + example.hashCode()
        __r = __r*31 + corrections.hashCode()
        return __r
    }
    //pretty print
    override fun print(printer: PrettyPrinter)  {
        printer.println("LanguageToolIncorrectExample (")
        printer.indent {
            print("example = "); example.print(printer); println()
            print("corrections = "); corrections.print(printer); println()
        }
        printer.print(")")
    }
}
