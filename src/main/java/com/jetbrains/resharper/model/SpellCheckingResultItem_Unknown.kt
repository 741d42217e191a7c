/*
 * Represents a spell-checking result of an unrecognised subtype, built by the companion of
 * SpellCheckingResultItem. It holds the shared fields plus the type id and the leftover bytes. Its
 * marshaller writes the fields back in reading order, followed by the raw bytes, so the instance
 * can be sent on as it was received. Reading through the marshaller is refused, and equals,
 * hashCode, print and toString all work on the eight shared fields.
 */
package com.jetbrains.resharper.model

import com.jetbrains.rd.framework.AbstractBuffer
import com.jetbrains.rd.framework.IMarshaller
import com.jetbrains.rd.framework.IUnknownInstance
import com.jetbrains.rd.framework.RdId
import com.jetbrains.rd.framework.SerializationCtx
import com.jetbrains.rd.framework.writeList
import com.jetbrains.rd.framework.writeNullable
import com.jetbrains.rd.util.string.PrettyPrinter
import com.jetbrains.rd.util.string.print
import kotlin.reflect.KClass

/**
 * The internal constructor limits creation to this module, where readUnknownInstance builds each
 * instance with the size-bounded leftover bytes.
 */
class SpellCheckingResultItem_Unknown internal constructor(
    ruleId: String,
    ruleCategoryName: String,
    shortDescription: String,
    message: String,
    range: RdTextRange,
    suggestedReplacements: List<String>,
    suppressionPattern: SuppressionPattern?,
    htmlTooltip: String,
    override val unknownId: RdId,
    val unknownBytes: ByteArray
) : SpellCheckingResultItem(ruleId,
    ruleCategoryName,
    shortDescription,
    message,
    range,
    suggestedReplacements,
    suppressionPattern,
    htmlTooltip), IUnknownInstance {
    
    companion object : IMarshaller<SpellCheckingResultItem_Unknown> {
        override val _type: KClass<SpellCheckingResultItem_Unknown> = SpellCheckingResultItem_Unknown::class
        /**
         * Fixed id under which this marshaller is known; a new RdId is built on each access.
         */
        override val id: RdId get() = RdId(8743179741595835370L)
        
        @Suppress("UNUSED_PARAMETER")
        override fun read(ctx: SerializationCtx, buffer: AbstractBuffer): SpellCheckingResultItem_Unknown  {
            // Throws on every call, so decoding has to go through readUnknownInstance, which is
            // given the instance size and the unknown id.
            throw NotImplementedError("Unknown instances should not be read via serializer")
        }
        
        
        override fun write(ctx: SerializationCtx, buffer: AbstractBuffer, value: SpellCheckingResultItem_Unknown)  {
            buffer.writeString(value.ruleId)
            buffer.writeString(value.ruleCategoryName)
            buffer.writeString(value.shortDescription)
            buffer.writeString(value.message)
            RdTextRange.write(ctx, buffer, value.range)
            buffer.writeList(value.suggestedReplacements) { v -> buffer.writeString(v) }
            buffer.writeNullable(value.suppressionPattern) { v -> SuppressionPattern.write(ctx, buffer, v) }
            buffer.writeString(value.htmlTooltip)
            // The bytes go out raw with no length prefix, so their end is found only through the
            // instance size supplied when the data is read.
            buffer.writeByteArrayRaw(value.unknownBytes)
        }
        
        
    }
    /**
     * Checks identity first, then the exact class, then the eight fields shared with
     * SpellCheckingResultItem in declaration order, returning false at the first difference.
     */
    override fun equals(other: Any?): Boolean  {
        if (this === other) return true
        if (other == null || other::class != this::class) return false
        
        other as SpellCheckingResultItem_Unknown
        if (ruleId != other.ruleId) return false
        if (ruleCategoryName != other.ruleCategoryName) return false
        if (shortDescription != other.shortDescription) return false
        if (message != other.message) return false
        if (range != other.range) return false
        if (suggestedReplacements != other.suggestedReplacements) return false
        if (suppressionPattern != other.suppressionPattern) return false
        if (htmlTooltip != other.htmlTooltip) return false
        
        return true
    }
    override fun hashCode(): Int  {
        // Folds the same fields that equals compares with a multiplier of 31, so equal instances
        // hash alike. A null suppressionPattern adds 0, and Int overflow wraps. Example with two
        // fields whose hashes are 5 and 7: (0*31+5)*31+7 = 162.
        var __r = 0
        __r = __r*31 + ruleId.hashCode()
        __r = __r*31 + ruleCategoryName.hashCode()
        __r = __r*31 + shortDescription.hashCode()
        __r = __r*31 + message.hashCode()
        __r = __r*31 + range.hashCode()
        __r = __r*31 + suggestedReplacements.hashCode()
        __r = __r*31 + (suppressionPattern?.hashCode() ?: 0)
        __r = __r*31 + htmlTooltip.hashCode()
        return __r
    }
    /**
     * Wraps the field lines in "SpellCheckingResultItem_Unknown (" and ")", indenting the lines
     * between them.
     */
    override fun print(printer: PrettyPrinter) {
        printer.println("SpellCheckingResultItem_Unknown (")
        printer.indent {
            printFields(this@SpellCheckingResultItem_Unknown, printer, this)
        }
        printer.print(")")
    }
    override fun toString(): String  {
        // singleLine makes the printer lay out the multi-line field listing on one line for
        // toString.
        val printer = PrettyPrinter().singleLine()
        print(printer)
        return printer.toString()
    }
    
    /**
     * Uses the same layout as the settings model: a label through indent, the value through
     * printer, then a line break for each of the eight shared fields.
     */
    private fun printFields(_unknown: SpellCheckingResultItem_Unknown, printer: PrettyPrinter, indent: PrettyPrinter) {
        indent.print("ruleId = ")
        _unknown.ruleId.print(printer)
        indent.println()
        indent.print("ruleCategoryName = ")
        _unknown.ruleCategoryName.print(printer)
        indent.println()
        indent.print("shortDescription = ")
        _unknown.shortDescription.print(printer)
        indent.println()
        indent.print("message = ")
        _unknown.message.print(printer)
        indent.println()
        indent.print("range = ")
        _unknown.range.print(printer)
        indent.println()
        indent.print("suggestedReplacements = ")
        _unknown.suggestedReplacements.print(printer)
        indent.println()
        indent.print("suppressionPattern = ")
        _unknown.suppressionPattern.print(printer)
        indent.println()
        indent.print("htmlTooltip = ")
        _unknown.htmlTooltip.print(printer)
        indent.println()
    }
}
