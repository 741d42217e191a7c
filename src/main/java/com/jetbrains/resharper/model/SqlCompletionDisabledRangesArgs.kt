/*
 * Request payload that adds two Boolean flags, named for references and for comments, to the
 * fields it passes to SqlRequestArgs (a nullable id, a dialect id and the text). The companion
 * marshaller writes the passed-up fields first and the flags after them. read mirrors that
 * sequence and then feeds the constructor, which lists the flags first. equals, hashCode and print
 * span all five values, and toString routes print through a single-line PrettyPrinter.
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

class SqlCompletionDisabledRangesArgs (
    val disableCompletionOfReferences: Boolean,
    val disableCompletionInComments: Boolean,
    id: String?,
    dialectId: String,
    text: String
) : SqlRequestArgs (
    id,
    dialectId,
    text
) {
    
    companion object : IMarshaller<SqlCompletionDisabledRangesArgs> {
        override val _type: KClass<SqlCompletionDisabledRangesArgs> = SqlCompletionDisabledRangesArgs::class
        override val id: RdId get() = RdId(-2273277748417606714)
        
        override fun write(ctx: SerializationCtx, buffer: AbstractBuffer, value: SqlCompletionDisabledRangesArgs)  {
            // Wire layout is id (nullable), dialectId, text, then one Boolean per flag; read must
            // consume them in exactly this sequence.
            buffer.writeNullable(value.id) { buffer.writeString(it) }
            buffer.writeString(value.dialectId)
            buffer.writeString(value.text)
            buffer.writeBool(value.disableCompletionOfReferences)
            buffer.writeBool(value.disableCompletionInComments)
        }
        
        override fun read(ctx: SerializationCtx, buffer: AbstractBuffer): SqlCompletionDisabledRangesArgs  {
            val id  = buffer.readNullable { buffer.readString() }
            val dialectId  = buffer.readString()
            val text  = buffer.readString()
            val disableCompletionOfReferences  = buffer.readBool()
            val disableCompletionInComments  = buffer.readBool()
            // The arguments are placed in constructor order, not wire order. Both flags are
            // Booleans, so swapping them here would still compile yet silently exchange their
            // meanings.
            return SqlCompletionDisabledRangesArgs(disableCompletionOfReferences, disableCompletionInComments, id, dialectId, text)
        }
        
        
    }
    //equals trait
    override fun equals(other: Any?): Boolean  {
        if (this === other) return true
        if (other == null || other::class != this::class) return false
        
        other as SqlCompletionDisabledRangesArgs
        
        if (disableCompletionOfReferences != other.disableCompletionOfReferences) return false
        if (disableCompletionInComments != other.disableCompletionInComments) return false
        if (id != other.id) return false
        if (dialectId != other.dialectId) return false
        if (text != other.text) return false
        
        return true
    }
    //hash code trait
    override fun hashCode(): Int  {
        var __r = 0
        // Boolean hashes are 1231 for true and 1237 for false, so flags true, false start the fold
        // at 1231*31+1237 = 39398 before id, dialectId and text are mixed in. A null id adds 0 at
        // its step.
        __r = __r*31 + disableCompletionOfReferences.hashCode()
        __r = __r*31 + disableCompletionInComments.hashCode()
        __r = __r*31 + id.hashCode()
        __r = __r*31 + dialectId.hashCode()
        __r = __r*31 + text.hashCode()
        return __r
    }
    //pretty print
    override fun print(printer: PrettyPrinter)  {
        printer.println("SqlCompletionDisabledRangesArgs (")
        printer.indent {
            print("disableCompletionOfReferences = "); disableCompletionOfReferences.print(printer); println()
            print("disableCompletionInComments = "); disableCompletionInComments.print(printer); println()
            print("id = "); id.print(printer); println()
            print("dialectId = "); dialectId.print(printer); println()
            print("text = "); text.print(printer); println()
        }
        printer.print(")")
    }
    override fun toString(): String  {
        // The single-line printer collapses the indented multi-line layout that print produces, so
        // toString returns it all on one line.
        val printer = PrettyPrinter().singleLine()
        print(printer)
        return printer.toString()
    }
}
