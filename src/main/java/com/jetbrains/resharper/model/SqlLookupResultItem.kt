/*
 * Describes one lookup result: its text, two integers for position and priority group, a kind
 * enum, a nested presentation and an optional fallback name. The companion marshaller writes these
 * fields in a fixed order and reads them back in the same order. It stores the kind as its
 * ordinal, hands the presentation to SqlLookupItemPresentation's own marshaller in the middle of
 * the stream, and wraps the fallback name so that null survives the round trip.
 */
package com.jetbrains.resharper.model

import com.jetbrains.rd.framework.AbstractBuffer
import com.jetbrains.rd.framework.IMarshaller
import com.jetbrains.rd.framework.RdId
import com.jetbrains.rd.framework.SerializationCtx
import com.jetbrains.rd.framework.readNullable
import com.jetbrains.rd.framework.writeNullable
import com.jetbrains.rd.util.string.IPrintable
import com.jetbrains.rd.util.string.PrettyPrinter
import com.jetbrains.rd.util.string.print
import kotlin.reflect.KClass

data class SqlLookupResultItem (
    val text: kotlin.String,
    val position: kotlin.Int,
    val priorityGroup: kotlin.Int,
    val kind: SqlLookupItemKind,
    val presentation: SqlLookupItemPresentation,
    val fallbackName: kotlin.String?
) : IPrintable {
    companion object : IMarshaller<SqlLookupResultItem> {
        override val _type: KClass<SqlLookupResultItem> = SqlLookupResultItem::class
        override val id: RdId get() = RdId(8964377748800023749)
        
        /**
         * The reading order mirrors write exactly, so adding or moving a field on one side alone
         * shifts every value after it.
         */
        override fun read(ctx: SerializationCtx, buffer: AbstractBuffer): SqlLookupResultItem {
            val text = buffer.readString()
            val position = buffer.readInt()
            val priorityGroup = buffer.readInt()
            // the kind is sent as its ordinal; reject ordinals outside the known values
            val kindOrdinal = buffer.readInt()
            val kindValues = SqlLookupItemKind.values()
            // For an enum with five constants, lastIndex is 4, so an ordinal of 5 or -1 fails here
            // with an IllegalArgumentException naming the range [0..4], instead of an index error
            // on the next line.
            require(kindOrdinal in 0..kindValues.lastIndex) {
                "'$kindOrdinal' not in range of ${SqlLookupItemKind::class.simpleName} values: [0..${kindValues.lastIndex}]"
            }
            val kind = kindValues[kindOrdinal]
            // The nested presentation consumes its own bytes with the same ctx, so its format must
            // stay in step on both sides.
            val presentation = SqlLookupItemPresentation.read(ctx, buffer)
            val fallbackName = buffer.readNullable { buffer.readString() }
            return SqlLookupResultItem(text, position, priorityGroup, kind, presentation, fallbackName)
        }
        
        override fun write(ctx: SerializationCtx, buffer: AbstractBuffer, value: SqlLookupResultItem)  {
            buffer.writeString(value.text)
            buffer.writeInt(value.position)
            buffer.writeInt(value.priorityGroup)
            // The wire value is the declaration position, so reordering or inserting
            // SqlLookupItemKind constants changes what existing ordinals mean to the reader.
            buffer.writeInt(value.kind.ordinal)
            SqlLookupItemPresentation.write(ctx, buffer, value.presentation)
            // The lambda runs only for a non-null name, and a null name reads back as null.
            buffer.writeNullable(value.fallbackName) { buffer.writeString(it) }
        }
        
        
    }
    /**
     * The nested presentation and kind print through their own print functions inside this
     * indented block.
     */
    override fun print(printer: PrettyPrinter)  {
        printer.println("SqlLookupResultItem (")
        printer.indent {
            print("text = "); text.print(printer); println()
            print("position = "); position.print(printer); println()
            print("priorityGroup = "); priorityGroup.print(printer); println()
            print("kind = "); kind.print(printer); println()
            print("presentation = "); presentation.print(printer); println()
            print("fallbackName = "); fallbackName.print(printer); println()
        }
        printer.print(")")
    }
}
