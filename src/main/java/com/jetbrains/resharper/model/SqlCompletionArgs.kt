/*
 * Request payload for SQL completion that adds a start offset and an automatic-invocation flag to
 * the fields it passes to SqlRequestArgs (a nullable id, a dialect id and the text). The companion
 * marshaller writes the passed-up fields first and its own two last. read pulls them back in that
 * order and then calls the constructor, whose parameter order differs. equals, hashCode and print
 * cover all five values, and toString reuses print with a single-line PrettyPrinter.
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

class SqlCompletionArgs (
    val startOffset: Int,
    val isAutomatic: Boolean,
    id: String?,
    dialectId: String,
    text: String
) : SqlRequestArgs (
    id,
    dialectId,
    text
) {
    
    companion object : IMarshaller<SqlCompletionArgs> {
        override val _type: KClass<SqlCompletionArgs> = SqlCompletionArgs::class
        override val id: RdId get() = RdId(-5652081406022439820)
        
        override fun write(ctx: SerializationCtx, buffer: AbstractBuffer, value: SqlCompletionArgs)  {
            // writeNullable is paired with readNullable in read, so a null id comes back as null
            // rather than as a string.
            buffer.writeNullable(value.id) { buffer.writeString(it) }
            buffer.writeString(value.dialectId)
            buffer.writeString(value.text)
            buffer.writeInt(value.startOffset)
            buffer.writeBool(value.isAutomatic)
        }
        
        override fun read(ctx: SerializationCtx, buffer: AbstractBuffer): SqlCompletionArgs  {
            val id  = buffer.readNullable { buffer.readString() }
            val dialectId  = buffer.readString()
            val text  = buffer.readString()
            val startOffset  = buffer.readInt()
            val isAutomatic  = buffer.readBool()
            // The wire order is id, dialectId, text, startOffset, isAutomatic, but the constructor
            // takes startOffset and isAutomatic first, so the arguments are reordered here.
            // Changing the write order or this call without the other breaks decoding.
            return SqlCompletionArgs(startOffset, isAutomatic, id, dialectId, text)
        }
        
        
    }
    //equals trait
    override fun equals(other: Any?): Boolean  {
        if (this === other) return true
        if (other == null || other::class != this::class) return false
        
        other as SqlCompletionArgs
        
        if (startOffset != other.startOffset) return false
        if (isAutomatic != other.isAutomatic) return false
        if (id != other.id) return false
        if (dialectId != other.dialectId) return false
        if (text != other.text) return false
        
        return true
    }
    //hash code trait
    override fun hashCode(): Int  {
        var __r = 0
        __r = __r*31 + startOffset.hashCode()
        __r = __r*31 + isAutomatic.hashCode()
        // id may be null. Kotlin's hashCode on a null reference yields 0, so a missing id adds
        // nothing at this step, and the fold still completes.
        __r = __r*31 + id.hashCode()
        __r = __r*31 + dialectId.hashCode()
        __r = __r*31 + text.hashCode()
        return __r
    }
    //pretty print
    override fun print(printer: PrettyPrinter)  {
        printer.println("SqlCompletionArgs (")
        printer.indent {
            print("startOffset = "); startOffset.print(printer); println()
            print("isAutomatic = "); isAutomatic.print(printer); println()
            print("id = "); id.print(printer); println()
            print("dialectId = "); dialectId.print(printer); println()
            print("text = "); text.print(printer); println()
        }
        printer.print(")")
    }
    override fun toString(): String  {
        val printer = PrettyPrinter().singleLine()
        print(printer)
        return printer.toString()
    }
}
