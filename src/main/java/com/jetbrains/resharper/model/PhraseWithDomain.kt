/*
 * Defines an immutable value that pairs a text with its list of PhrasePartRange parts, a
 * TextDomain and an RdLanguage, and carries it across the rd protocol. The companion object is the
 * marshaller for this value. Its write method emits the four fields in a fixed order, and read
 * consumes them in that same order to rebuild the value. Equality and hashing compare all four
 * fields, and print renders an indented dump through PrettyPrinter.
 */
package com.jetbrains.resharper.model

import com.jetbrains.rd.framework.AbstractBuffer
import com.jetbrains.rd.framework.IMarshaller
import com.jetbrains.rd.framework.RdId
import com.jetbrains.rd.framework.SerializationCtx
import com.jetbrains.rd.framework.readEnum
import com.jetbrains.rd.framework.readList
import com.jetbrains.rd.framework.writeEnum
import com.jetbrains.rd.framework.writeList
import com.jetbrains.rd.ide.model.RdLanguage
import com.jetbrains.rd.util.string.IPrintable
import com.jetbrains.rd.util.string.PrettyPrinter
import com.jetbrains.rd.util.string.print
import kotlin.reflect.KClass


data class PhraseWithDomain (
    val text: String,
    val ranges: List<PhrasePartRange>,
    val domain: TextDomain,
    val psiLanguage: RdLanguage,
) : IPrintable {
    //companion
    
    companion object : IMarshaller<PhraseWithDomain> {
        override val _type: KClass<PhraseWithDomain> = PhraseWithDomain::class
        /**
         * The id is rebuilt from the same fixed constant on every access, so each lookup of this
         * marshaller sees one stable identifier.
         */
        override val id: RdId get() = RdId(2509784239893195510)
        
        @Suppress("UNUSED_ANONYMOUS_PARAMETER")
        override fun read(ctx: SerializationCtx, buffer: AbstractBuffer): PhraseWithDomain  {
            // Fields are read in exactly the order write emits them: text, range list, enum,
            // language. Reordering one method without the other would misread the buffer.
            val text = buffer.readString()
            // Each list element is decoded by PhrasePartRange's own reader, which receives the
            // same ctx and buffer.
            val ranges = buffer.readList { PhrasePartRange.read(ctx, buffer) }
            val domain = buffer.readEnum<TextDomain>()
            val psiLanguage = RdLanguage.read(ctx, buffer)
            return PhraseWithDomain(text, ranges, domain, psiLanguage)
        }
        
        override fun write(ctx: SerializationCtx, buffer: AbstractBuffer, value: PhraseWithDomain)  {
            buffer.writeString(value.text)
            // Each range is written by PhrasePartRange's own writer, mirroring the element reader
            // used in read.
            buffer.writeList(value.ranges) { v -> PhrasePartRange.write(ctx, buffer, v) }
            buffer.writeEnum(value.domain)
            RdLanguage.write(ctx, buffer, value.psiLanguage)
        }
        
        
    }
    //equals trait
    override fun equals(other: Any?): Boolean  {
        if (this === other) return true
        if (other == null || other.javaClass != javaClass) return false
        
        other as PhraseWithDomain
        
        if (text != other.text) return false
        if (ranges != other.ranges) return false
        if (domain != other.domain) return false
        if (psiLanguage != other.psiLanguage) return false
        
        return true
    }
    //hash code trait
    override fun hashCode(): Int  {
        var result = 0
        // The hash folds each field in with factor 31, starting from 0, over the same fields that
        // equals compares. For example, field hashes 1, 2, 3 and 4 give ((1*31+2)*31+3)*31+4 =
        // 31810.
        result = result * 31 + text.hashCode()
        result = result * 31 + ranges.hashCode()
        result = result * 31 + domain.hashCode()
        result = result * 31 + psiLanguage.hashCode()
        return result
    }
    //pretty print
    override fun print(printer: PrettyPrinter)  {
        printer.println("PhraseWithDomain (")
        // Inside indent, print and println go to the printer, so each field line sits one level
        // under the header.
        printer.indent {
            print("text = "); text.print(printer); println()
            print("ranges = "); ranges.print(printer); println()
            print("domain = "); domain.print(printer); println()
            print("psiLanguage = "); psiLanguage.print(printer); println()
        }
        printer.print(")")
    }
}
