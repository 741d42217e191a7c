/*
 * An abstract base for highlighting result items that share a text range and an optional tooltip.
 * Its companion, as an IAbstractDeclaration, rebuilds an item whose type id is not recognized. It
 * reads the shared fields and keeps the remaining bytes opaque inside a
 * SqlHighlightingResultItem_Unknown.
 */
package com.jetbrains.resharper.model

import com.jetbrains.rd.framework.AbstractBuffer
import com.jetbrains.rd.framework.IAbstractDeclaration
import com.jetbrains.rd.framework.RdId
import com.jetbrains.rd.framework.SerializationCtx
import com.jetbrains.rd.util.string.IPrintable
import com.jetbrains.rd.util.string.PrettyPrinter

abstract class SqlHighlightingResultItem (
    range: RdTextRange,
    toolTip: String?
) : IPrintable {
    
    companion object : IAbstractDeclaration<SqlHighlightingResultItem> {
        override fun readUnknownInstance(ctx: SerializationCtx, buffer: AbstractBuffer, unknownId: RdId, size: Int): SqlHighlightingResultItem {
            // The start is recorded so the leftover length can be computed. For example, with
            // start 100, size 40 and the known fields ending at 125, 15 bytes remain.
            val startPosition = buffer.position
            val range = RdTextRange.read(ctx, buffer)
            // The tooltip is preceded by a presence boolean, matching writeNullable in the unknown
            // item's write.
            val toolTip = if (buffer.readBoolean()) buffer.readString() else null
            // the rest of the object's bytes, as written by a newer model version
            val unknownBytes = ByteArray(startPosition + size - buffer.position)
            buffer.readByteArrayRaw(unknownBytes)
            return SqlHighlightingResultItem_Unknown(range, toolTip, unknownId, unknownBytes)
        }
        
    }
    
    
    val range: RdTextRange = range
    val toolTip: String? = toolTip
    override fun print(printer: PrettyPrinter) {
        super<IPrintable>.print(printer)
    }
    
}
