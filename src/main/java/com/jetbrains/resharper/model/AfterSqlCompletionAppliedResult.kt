/*
 * Carries the outcome of an applied SQL completion as an immutable value: the inserted text, a
 * caret shift, an opening quote and a closing quote length. The companion marshaller writes the
 * four fields in a fixed order (string, int, string, int) and reads them back in that same order.
 * The print method renders the same fields for diagnostics.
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

data class AfterSqlCompletionAppliedResult (
    val insertedText: String,
    val caretOffsetShift: Int,
    val openingQuote: String,
    val closingQuoteLength: Int
) : IPrintable {
    //companion

    companion object : IMarshaller<AfterSqlCompletionAppliedResult> {
        override val _type: KClass<AfterSqlCompletionAppliedResult> = AfterSqlCompletionAppliedResult::class

        /**
         * Constant type identifier; the getter builds a new RdId on each access, always with the
         * same value.
         */
        override val id: RdId get() = RdId(-1942903406933626055)

        /**
         * The field order must match write exactly, because the buffer carries only values and no
         * field names, so reordering on one side corrupts every later value.
         */
        override fun read(ctx: SerializationCtx, buffer: AbstractBuffer): AfterSqlCompletionAppliedResult {
            val insertedText = buffer.readString()
            val caretOffsetShift = buffer.readInt()
            val openingQuote = buffer.readString()
            val closingQuoteLength = buffer.readInt()
            return AfterSqlCompletionAppliedResult(insertedText, caretOffsetShift, openingQuote, closingQuoteLength)
        }

        override fun write(ctx: SerializationCtx, buffer: AbstractBuffer, value: AfterSqlCompletionAppliedResult)  {
            buffer.writeString(value.insertedText)
            buffer.writeInt(value.caretOffsetShift)
            buffer.writeString(value.openingQuote)
            buffer.writeInt(value.closingQuoteLength)
        }


    }
    //class code
    override fun print(printer: PrettyPrinter)  {
        // Multi-line form, with one indented name = value line per field.
        printer.println("AfterSqlCompletionAppliedResult (")
        printer.indent {
            print("insertedText = "); insertedText.print(printer); println()
            print("caretOffsetShift = "); caretOffsetShift.print(printer); println()
            print("openingQuote = "); openingQuote.print(printer); println()
            print("closingQuoteLength = "); closingQuoteLength.print(printer); println()
        }
        printer.print(")")
    }
}
