/*
 * Represents a highlighting item whose concrete type was not recognized. It keeps that type's id
 * and the unconsumed bytes so the item can be written out again. Instances are built by
 * SqlHighlightingResultItem.readUnknownInstance. Here, read throws, while write emits the range,
 * the nullable tooltip and the raw bytes in the order that reader consumed them. Equality, hashing
 * and printing look only at range and toolTip.
 */
package com.jetbrains.resharper.model

import com.jetbrains.rd.framework.AbstractBuffer
import com.jetbrains.rd.framework.IMarshaller
import com.jetbrains.rd.framework.IUnknownInstance
import com.jetbrains.rd.framework.RdId
import com.jetbrains.rd.framework.SerializationCtx
import com.jetbrains.rd.framework.writeNullable
import com.jetbrains.rd.util.string.PrettyPrinter
import com.jetbrains.rd.util.string.print
import kotlin.reflect.KClass

class SqlHighlightingResultItem_Unknown (
    range: RdTextRange,
    toolTip: String?,
    override val unknownId: RdId,
    val unknownBytes: ByteArray
) : SqlHighlightingResultItem(range, toolTip), IUnknownInstance {
    
    companion object : IMarshaller<SqlHighlightingResultItem_Unknown> {
        override val _type: KClass<SqlHighlightingResultItem_Unknown> = SqlHighlightingResultItem_Unknown::class
        
        override val id: RdId get() = RdId(-8959623648154533212L)
        
        override fun read(ctx: SerializationCtx, buffer: AbstractBuffer): SqlHighlightingResultItem_Unknown  {
            // This path is deliberately unsupported, because the byte count an unknown item needs
            // comes only through readUnknownInstance's size argument.
            throw NotImplementedError("Unknown instances should not be read via serializer")
        }
        
        override fun write(ctx: SerializationCtx, buffer: AbstractBuffer, value: SqlHighlightingResultItem_Unknown)  {
            RdTextRange.write(ctx, buffer, value.range)
            buffer.writeNullable(value.toolTip) { writeToolTip(buffer, it) }
            // The bytes are written raw, without a length of their own, so the output reproduces
            // exactly what followed the known fields when the item was read.
            buffer.writeByteArrayRaw(value.unknownBytes)
        }
        
        
        private fun writeToolTip(buffer: AbstractBuffer, it: String) {
            buffer.writeString(it)
        }
        
        
    }
    //equals trait
    override fun equals(other: Any?): Boolean  {
        if (this === other) return true
        if (other == null || other::class != this::class) return false
        
        other as SqlHighlightingResultItem_Unknown
        
        // Two items with the same range and tooltip compare equal even if their unknownId or
        // unknownBytes differ, and hashCode is consistent with that.
        if (range != other.range) return false
        if (toolTip != other.toolTip) return false
        
        return true
    }
    
    //hash code trait
    override fun hashCode(): Int  {
        var __r = 0
        __r = __r*31 + range.hashCode()
        __r = __r*31 + if (toolTip != null) toolTip.hashCode() else 0
        return __r
    }
    //pretty print
    override fun print(printer: PrettyPrinter) {
        printer.println("SqlHighlightingResultItem_Unknown (")
        printer.indent {
            printFields(this@SqlHighlightingResultItem_Unknown, printer, this)
        }
        printer.print(")")
    }
    override fun toString(): String {
        // The single-line printer keeps toString output on one line, while print alone would span
        // several.
        val printer = PrettyPrinter().singleLine()
        print(printer)
        return printer.toString()
    }
    
}

/**
 * This file-private helper prints only the shared fields, and the id and raw bytes are left out.
 */
private fun printFields(unknown: SqlHighlightingResultItem_Unknown, printer: PrettyPrinter, indent: PrettyPrinter) {
    indent.print("range = ") 
    unknown.range.print(printer)
    indent.println()
    indent.print("toolTip = ") 
    unknown.toolTip.print(printer)
    indent.println()
}
