/*
 * Holds the arguments of an SQL inspection request: the id, dialect id and text passed up to
 * SqlRequestArgs plus two flags choosing whether syntax highlighting and inspections run. The
 * companion marshaller writes the nullable id, the dialect id and the text, then the two flags,
 * and read consumes them in exactly that order, so any change to one method must be matched in the
 * other. Equality, hashing and printing cover all five values, flags first.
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

class SqlInspectionRequestArgs (
    val runSyntaxHighlighting: Boolean,
    val runInspections: Boolean,
    id: String?,
    dialectId: String,
    text: String
) : SqlRequestArgs (id, dialectId, text) {
    
    companion object : IMarshaller<SqlInspectionRequestArgs> {
        override val _type: KClass<SqlInspectionRequestArgs> = SqlInspectionRequestArgs::class
        /**
         * The getter builds a new RdId from the same constant on every access, so the value never
         * changes at run time.
         */
        override val id: RdId get() = RdId(-4429815270423430147L)
        
        @Suppress("UNCHECKED_CAST")
        override fun read(ctx: SerializationCtx, buffer: AbstractBuffer): SqlInspectionRequestArgs  {
            // Only id is wrapped in readNullable; dialectId and text are non-null String on both
            // sides.
            val id = buffer.readNullable { buffer.readString() }
            val dialectId = buffer.readString()
            val text = buffer.readString()
            val runSyntaxHighlighting = buffer.readBool()
            val runInspections = buffer.readBool()
            // The two flags are read last but passed first, matching the constructor's parameter
            // order rather than the stream order.
            return SqlInspectionRequestArgs(runSyntaxHighlighting, runInspections, id, dialectId, text)
        }
        
        override fun write(ctx: SerializationCtx, buffer: AbstractBuffer, value: SqlInspectionRequestArgs)  {
            buffer.writeNullable(value.id) { buffer.writeString(it) }
            buffer.writeString(value.dialectId)
            buffer.writeString(value.text)
            buffer.writeBool(value.runSyntaxHighlighting)
            buffer.writeBool(value.runInspections)
        }
        
        
        
    }
    override fun equals(other: Any?): Boolean  {
        if (this === other) return true
        // Comparing runtime classes means an instance of any other class, subclasses included,
        // never equals this one.
        if (other == null || other::class != this::class) return false
        
        other as SqlInspectionRequestArgs
        
        if (runSyntaxHighlighting != other.runSyntaxHighlighting) return false
        if (runInspections != other.runInspections) return false
        // id is String?, so == here treats two null ids as equal.
        if (id != other.id) return false
        if (dialectId != other.dialectId) return false
        if (text != other.text) return false
        
        return true
    }
    override fun hashCode(): Int  {
        var __r = 0
        __r = __r*31 + runSyntaxHighlighting.hashCode()
        __r = __r*31 + runInspections.hashCode()
        // A null id contributes 0; for example flags true, false and a null id give 1231, then
        // 1231*31+1237 = 39398, then 39398*31 = 1221338 before the dialect and text hashes are
        // added.
        __r = __r*31 + if (id != null) id.hashCode() else 0
        __r = __r*31 + dialectId.hashCode()
        __r = __r*31 + text.hashCode()
        return __r
    }
    override fun print(printer: PrettyPrinter)  {
        printer.println("SqlInspectionRequestArgs (")
        printer.indent {
            print("runSyntaxHighlighting = "); runSyntaxHighlighting.print(printer); println()
            print("runInspections = "); runInspections.print(printer); println()
            print("id = "); id.print(printer); println()
            print("dialectId = "); dialectId.print(printer); println()
            print("text = "); text.print(printer); println()
        }
        printer.print(")")
    }
    /**
     * toString routes through print with a single-line printer, giving the same field dump as
     * print but on one line.
     */
    override fun toString() = PrettyPrinter().singleLine().also { print(it) }.toString()
}
