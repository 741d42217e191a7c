/*
 * Holds how one SQL completion entry is shown, and serializes it field by field for the rd
 * protocol. It covers the main text and its styling flags, trailing fragments, type text, and
 * greyed and strikeout flags. The companion's read must take the fields in exactly the order that
 * write emits them. Nullable strings go as a presence flag followed by the text, and the fragment
 * list is handed to SqlLookupItemTailFragment's marshaller. equals and hashCode cover the same
 * eight fields, and print renders them for debugging.
 */
package com.jetbrains.resharper.model

import com.jetbrains.rd.framework.AbstractBuffer
import com.jetbrains.rd.framework.IMarshaller
import com.jetbrains.rd.framework.RdId
import com.jetbrains.rd.framework.SerializationCtx
import com.jetbrains.rd.framework.readBool
import com.jetbrains.rd.framework.readList
import com.jetbrains.rd.framework.writeBool
import com.jetbrains.rd.framework.writeList
import com.jetbrains.rd.framework.writeNullable
import com.jetbrains.rd.util.string.IPrintable
import com.jetbrains.rd.util.string.PrettyPrinter
import com.jetbrains.rd.util.string.print
import kotlin.reflect.KClass

data class SqlLookupItemPresentation (
    val itemText: String?,
    val isItemTextBold: Boolean,
    val isItemTextItalic: Boolean,
    val isItemTextUnderlined: Boolean,
    val tailFragments: List<SqlLookupItemTailFragment>,
    val typeText: String?,
    val isTypeGrayed: Boolean,
    val isStrikeout: Boolean
    ) : IPrintable {
    companion object : IMarshaller<SqlLookupItemPresentation> {
        override val _type: KClass<SqlLookupItemPresentation> = SqlLookupItemPresentation::class
        
        override val id: RdId get() = RdId(-6572856019390428670)
        
        @Suppress("UNCHECKED_CAST")
        override fun read(ctx: SerializationCtx, buffer: AbstractBuffer): SqlLookupItemPresentation  {
            // A leading boolean tells whether a string follows: false gives null and reads nothing
            // more, which matches what writeNullable emits in write.
            val itemText = if (buffer.readBoolean()) buffer.readString() else null
            val isItemTextBold = buffer.readBool()
            val isItemTextItalic = buffer.readBool()
            val isItemTextUnderlined = buffer.readBool()
            // The fragment list is read through SqlLookupItemTailFragment's own reader with the
            // same ctx. An empty list comes back as an empty list, never null.
            val tailFragments = buffer.readList { SqlLookupItemTailFragment.read(ctx, buffer) }
            val typeText = if (buffer.readBoolean()) buffer.readString() else null
            val isTypeGrayed = buffer.readBool()
            val isStrikeout = buffer.readBool()
            // The arguments are positional, and four of the flags share the Boolean type, so
            // swapping two of them would compile but mix up the styling.
            return SqlLookupItemPresentation(itemText, isItemTextBold, isItemTextItalic, isItemTextUnderlined, tailFragments, typeText, isTypeGrayed, isStrikeout)
        }
        
        /**
         * The order of steps here must stay identical to read. A new field has to go into the same
         * position in both methods, or every later field would be decoded from the wrong bytes.
         */
        override fun write(ctx: SerializationCtx, buffer: AbstractBuffer, value: SqlLookupItemPresentation) {
            buffer.writeNullable(value.itemText) { buffer.writeString(it) }
            buffer.writeBool(value.isItemTextBold)
            buffer.writeBool(value.isItemTextItalic)
            buffer.writeBool(value.isItemTextUnderlined)
            buffer.writeList(value.tailFragments) { v -> SqlLookupItemTailFragment.write(ctx, buffer, v) }
            buffer.writeNullable(value.typeText) { buffer.writeString(it) }
            buffer.writeBool(value.isTypeGrayed)
            buffer.writeBool(value.isStrikeout)
        }
        
        
    }
    /**
     * Compares the exact runtime class first and then each field in turn, returning at the first
     * difference. tailFragments uses list equality, so the order of fragments matters and each
     * element is compared with the fragment type's equals.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other == null || other::class != this::class) return false
        
        other as SqlLookupItemPresentation
        
        if (itemText != other.itemText) return false
        if (isItemTextBold != other.isItemTextBold) return false
        if (isItemTextItalic != other.isItemTextItalic) return false
        if (isItemTextUnderlined != other.isItemTextUnderlined) return false
        if (tailFragments != other.tailFragments) return false
        if (typeText != other.typeText) return false
        if (isTypeGrayed != other.isTypeGrayed) return false
        if (isStrikeout != other.isStrikeout) return false
        
        return true
    }
    /**
     * Starts at 0 and, for each field in declaration order, multiplies by 31 and adds that field's
     * hash, with a null string adding 0. For example, a null itemText leaves 0, then
     * isItemTextBold = true makes it 0*31 + 1231 = 1231.
     */
    override fun hashCode(): Int {
        var result = 0
        result = result*31 + if (itemText != null) itemText.hashCode() else 0
        result = result*31 + isItemTextBold.hashCode()
        result = result*31 + isItemTextItalic.hashCode()
        result = result*31 + isItemTextUnderlined.hashCode()
        result = result*31 + tailFragments.hashCode()
        result = result*31 + if (typeText != null) typeText.hashCode() else 0
        result = result*31 + isTypeGrayed.hashCode()
        result = result*31 + isStrikeout.hashCode()
        return result
    }
    /**
     * Writes an opening line, then each field on its own indented line, then a closing
     * parenthesis. Nullable strings and the fragment list use their own print extensions.
     */
    override fun print(printer: PrettyPrinter) {
        printer.println("SqlLookupItemPresentation (")
        printer.indent {
            print("itemText = "); itemText.print(printer); println()
            print("isItemTextBold = "); isItemTextBold.print(printer); println()
            print("isItemTextItalic = "); isItemTextItalic.print(printer); println()
            print("isItemTextUnderlined = "); isItemTextUnderlined.print(printer); println()
            print("tailFragments = "); tailFragments.print(printer); println()
            print("typeText = "); typeText.print(printer); println()
            print("isTypeGrayed = "); isTypeGrayed.print(printer); println()
            print("isStrikeout = "); isStrikeout.print(printer); println()
        }
        printer.print(")")
    }
}
