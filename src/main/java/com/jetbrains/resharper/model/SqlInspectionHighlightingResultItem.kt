/*
 * Describes one inspection highlight over a text range, adding an optional highlighting name and a
 * list of context actions to the range and tooltip passed up to SqlHighlightingResultItem. The
 * companion marshaller writes the range and tooltip first, then the name and the action list, and
 * read restores them in that order before calling the constructor, whose parameters put the new
 * fields first. Nested RdTextRange and SqlContextActionInfo values are delegated to their own
 * marshallers. equals, hashCode, print and toString all cover the same four values.
 */
package com.jetbrains.resharper.model

import com.jetbrains.rd.framework.AbstractBuffer
import com.jetbrains.rd.framework.IMarshaller
import com.jetbrains.rd.framework.RdId
import com.jetbrains.rd.framework.SerializationCtx
import com.jetbrains.rd.framework.readList
import com.jetbrains.rd.framework.readNullable
import com.jetbrains.rd.framework.writeList
import com.jetbrains.rd.framework.writeNullable
import com.jetbrains.rd.util.string.PrettyPrinter
import com.jetbrains.rd.util.string.print
import kotlin.reflect.KClass

class SqlInspectionHighlightingResultItem (
    val highlightingName: String?,
    val contextActions: List<SqlContextActionInfo>,
    range: RdTextRange,
    toolTip: String?
) : SqlHighlightingResultItem (range, toolTip) {
    
    companion object : IMarshaller<SqlInspectionHighlightingResultItem> {
        override val _type: KClass<SqlInspectionHighlightingResultItem> = SqlInspectionHighlightingResultItem::class
        override val id: RdId get() = RdId(-26529569072003699L)
        
        @Suppress("UNCHECKED_CAST")
        override fun read(ctx: SerializationCtx, buffer: AbstractBuffer): SqlInspectionHighlightingResultItem  {
            // Stream order differs from constructor order: range and toolTip come first on the
            // wire, so the local values are reordered when passed to the constructor.
            val range = RdTextRange.read(ctx, buffer)
            // Nullable strings go through readNullable, which pairs with writeNullable in write,
            // so a null tooltip or name survives the round trip as null.
            val toolTip = buffer.readNullable { buffer.readString() }
            val highlightingName = buffer.readNullable { buffer.readString() }
            // Each list element is read by SqlContextActionInfo's marshaller; a list written empty
            // is read back empty.
            val contextActions = buffer.readList { SqlContextActionInfo.read(ctx, buffer) }
            return SqlInspectionHighlightingResultItem(highlightingName, contextActions, range, toolTip)
        }
        
        override fun write(ctx: SerializationCtx, buffer: AbstractBuffer, value: SqlInspectionHighlightingResultItem)  {
            RdTextRange.write(ctx, buffer, value.range)
            buffer.writeNullable(value.toolTip) { buffer.writeString(it) }
            buffer.writeNullable(value.highlightingName) { buffer.writeString(it) }
            buffer.writeList(value.contextActions) { v -> SqlContextActionInfo.write(ctx, buffer, v) }
        }
        
        
        
    }
    override fun equals(other: Any?): Boolean  {
        if (this === other) return true
        // Comparing runtime classes means an instance of any other class, subclasses included,
        // never equals this one.
        if (other == null || other::class != this::class) return false
        
        other as SqlInspectionHighlightingResultItem
        
        if (highlightingName != other.highlightingName) return false
        // List equality compares elements in order, so the same actions in another order make two
        // items unequal.
        if (contextActions != other.contextActions) return false
        if (range != other.range) return false
        if (toolTip != other.toolTip) return false
        
        return true
    }
    override fun hashCode(): Int  {
        var __r = 0
        // A null name or tooltip adds 0 to the running hash before the next multiply by 31.
        __r = __r*31 + if (highlightingName != null) highlightingName.hashCode() else 0
        __r = __r*31 + contextActions.hashCode()
        __r = __r*31 + range.hashCode()
        __r = __r*31 + if (toolTip != null) toolTip.hashCode() else 0
        return __r
    }
    override fun print(printer: PrettyPrinter)  {
        printer.println("SqlInspectionHighlightingResultItem (")
        printer.indent {
            print("highlightingName = "); highlightingName.print(printer); println()
            print("contextActions = "); contextActions.print(printer); println()
            print("range = "); range.print(printer); println()
            print("toolTip = "); toolTip.print(printer); println()
        }
        printer.print(")")
    }
    /**
     * toString routes through print with a single-line printer, giving the same field dump as
     * print but on one line.
     */
    override fun toString() = PrettyPrinter().singleLine().also { print(it) }.toString()
}
