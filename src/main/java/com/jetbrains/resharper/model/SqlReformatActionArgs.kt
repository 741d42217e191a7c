/*
 * Carries a request to reformat a span of SQL text across an rd protocol connection, together with
 * the caret position, the line separator and optional indent, case and query-formatting settings.
 * The companion marshaller writes the fields inherited from SqlRequestArgs first and then the
 * reformat-specific ones, and read expects exactly that order. equals, hashCode and print cover
 * every constructor field, inherited ones included.
 */
package com.jetbrains.resharper.model

import com.jetbrains.rd.framework.AbstractBuffer
import com.jetbrains.rd.framework.IMarshaller
import com.jetbrains.rd.framework.RdId
import com.jetbrains.rd.framework.SerializationCtx
import com.jetbrains.rd.framework.readBool
import com.jetbrains.rd.framework.readNullable
import com.jetbrains.rd.framework.writeBool
import com.jetbrains.rd.framework.writeNullable
import com.jetbrains.rd.util.string.PrettyPrinter
import com.jetbrains.rd.util.string.print
import kotlin.reflect.KClass

/**
 * Not a data class, so equality, hashing and printing come from the explicit overrides below; id,
 * dialectId and text are passed to the base class rather than stored here.
 */
class SqlReformatActionArgs (
    val range: RdTextRange,
    val caretOffset: Int,
    val isIndentOnlyAction: Boolean,
    val lineSeparator: String,
    val indentSettings: SqlIndentSettings?,
    val caseSettings: SqlCaseSettings?,
    val queryFormattingSettings: SqlQueryFormattingSettings?,
    id: String?,
    dialectId: String,
    text: String
) : SqlRequestArgs(
    id,
    dialectId,
    text
)
{
    companion object : IMarshaller<SqlReformatActionArgs> {
        override val _type: KClass<SqlReformatActionArgs> = SqlReformatActionArgs::class
        /**
         * Fixed identifier that tags this type on the wire; both ends of the connection must use
         * the same value.
         */
        override val id: RdId get() = RdId(7202813842701588440)
        
        /**
         * Reads fields in the sequence write emits them, then reorders them to fit the
         * constructor, whose parameter order differs from the wire order.
         */
        override fun read(ctx: SerializationCtx, buffer: AbstractBuffer): SqlReformatActionArgs  {
            // readNullable pairs with writeNullable in write, so a null id round-trips as null.
            val id = buffer.readNullable { buffer.readString() }
            val dialectId = buffer.readString()
            val text = buffer.readString()
            val range = RdTextRange.read(ctx, buffer)
            val caretOffset = buffer.readInt()
            val isIndentOnlyAction = buffer.readBool()
            val lineSeparator = buffer.readString()
            // Each of the three settings objects may be absent; its own marshaller runs only when
            // a value is present.
            val indentSettings = buffer.readNullable { SqlIndentSettings.read(ctx, buffer) }
            val caseSettings = buffer.readNullable { SqlCaseSettings.read(ctx, buffer) }
            val queryFormattingSettings = buffer.readNullable { SqlQueryFormattingSettings.read(ctx, buffer) }
            return SqlReformatActionArgs(range, caretOffset, isIndentOnlyAction, lineSeparator, indentSettings, caseSettings, queryFormattingSettings, id, dialectId, text)
        }
        
        /**
         * Any reordering of these writes must be mirrored in read, since fields carry no names on
         * the wire and a mismatch would misread every later field.
         */
        override fun write(ctx: SerializationCtx, buffer: AbstractBuffer, value: SqlReformatActionArgs)  {
            buffer.writeNullable(value.id) { buffer.writeString(it) }
            buffer.writeString(value.dialectId)
            buffer.writeString(value.text)
            RdTextRange.write(ctx, buffer, value.range)
            buffer.writeInt(value.caretOffset)
            buffer.writeBool(value.isIndentOnlyAction)
            buffer.writeString(value.lineSeparator)
            buffer.writeNullable(value.indentSettings) { SqlIndentSettings.write(ctx, buffer, it) }
            buffer.writeNullable(value.caseSettings) { SqlCaseSettings.write(ctx, buffer, it) }
            buffer.writeNullable(value.queryFormattingSettings) { SqlQueryFormattingSettings.write(ctx, buffer, it) }
        }
        
        
    }
    //equals trait
    override fun equals(other: Any?): Boolean  {
        if (this === other) return true
        // Compares runtime classes rather than using an is-check, so an instance never equals an
        // object of a different class even if all shared fields match.
        if (other == null || other::class != this::class) return false
        
        other as SqlReformatActionArgs
        
        if (range != other.range) return false
        if (caretOffset != other.caretOffset) return false
        if (isIndentOnlyAction != other.isIndentOnlyAction) return false
        if (lineSeparator != other.lineSeparator) return false
        if (indentSettings != other.indentSettings) return false
        if (caseSettings != other.caseSettings) return false
        if (queryFormattingSettings != other.queryFormattingSettings) return false
        if (id != other.id) return false
        if (dialectId != other.dialectId) return false
        if (text != other.text) return false
        
        return true
    }
    //hash code trait
    override fun hashCode(): Int  {
        // Folds each field into a base-31 polynomial in declaration order, with a null settings
        // object or id contributing 0, which keeps hashing consistent with equals over the same
        // fields.
        var __r = 0
        __r = __r*31 + range.hashCode()
        __r = __r*31 + caretOffset.hashCode()
        __r = __r*31 + isIndentOnlyAction.hashCode()
        __r = __r*31 + lineSeparator.hashCode()
        __r = __r*31 + if (indentSettings != null) indentSettings.hashCode() else 0
        __r = __r*31 + if (caseSettings != null) caseSettings.hashCode() else 0
        __r = __r*31 + if (queryFormattingSettings != null) queryFormattingSettings.hashCode() else 0
        __r = __r*31 + if (id != null) id.hashCode() else 0
        __r = __r*31 + dialectId.hashCode()
        __r = __r*31 + text.hashCode()
        return __r
    }
    //pretty print
    override fun print(printer: PrettyPrinter)  {
        // Writes an indented, one-field-per-line listing with the base-class fields last; the
        // nullable fields go through the same print extension as the others.
        printer.println("SqlReformatActionArgs (") 
        printer.indent { 
            print("range = "); range.print(printer); println()
            print("caretOffset = "); caretOffset.print(printer); println()
            print("isIndentOnlyAction = "); isIndentOnlyAction.print(printer); println()
            print("lineSeparator = "); lineSeparator.print(printer); println()
            print("indentSettings = "); indentSettings.print(printer); println()
            print("caseSettings = "); caseSettings.print(printer); println()
            print("queryFormattingSettings = "); queryFormattingSettings.print(printer); println()
            print("id = "); id.print(printer); println()
            print("dialectId = "); dialectId.print(printer); println()
            print("text = "); text.print(printer); println()
        }
        printer.print(")") 
    }
}
