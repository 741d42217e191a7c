/*
 * Moves SQL request arguments (a nullable id, a dialect id and a text) across an rd protocol
 * buffer, and gives them value equality, hashing and a readable form. The companion's read must
 * take the fields in the same order that write puts them: id, then dialectId, then text. If either
 * side changes alone, every later field is read from the wrong position. Equality and hashing use
 * the same three fields, so equal instances always hash alike.
 */
package com.jetbrains.resharper.model

import com.jetbrains.rd.framework.AbstractBuffer
import com.jetbrains.rd.framework.IMarshaller
import com.jetbrains.rd.framework.RdId
import com.jetbrains.rd.framework.SerializationCtx
import com.jetbrains.rd.framework.readNullable
import com.jetbrains.rd.framework.writeNullable
import com.jetbrains.rd.util.string.PrettyPrinter
import com.jetbrains.rd.util.string.print
import kotlin.reflect.KClass

/**
 * This class keeps no state of its own; the three values go straight to the SqlRequestArgs
 * constructor.
 */
class SqlBasicRequestArgs (
    id: String?,
    dialectId: String,
    text: String
) : SqlRequestArgs(id, dialectId, text)  {
    
    companion object : IMarshaller<SqlBasicRequestArgs> {
        override val _type: KClass<SqlBasicRequestArgs> = SqlBasicRequestArgs::class
        /**
         * The getter builds a new RdId from the same fixed constant on each access, so every
         * caller sees an equal id.
         */
        override val id: RdId get() = RdId(-6475207444979140135L)
        
        @Suppress("DuplicatedCode")
        override fun read(ctx: SerializationCtx, buffer: AbstractBuffer): SqlBasicRequestArgs  {
            // The id is stored with a null marker, so readNullable must be paired with the
            // writeNullable on the write side.
            val id = buffer.readNullable{ buffer.readString() }
            val dialectId = buffer.readString()
            val text = buffer.readString()
            return SqlBasicRequestArgs(id, dialectId, text)
        }
        
        override fun write(ctx: SerializationCtx, buffer: AbstractBuffer, value: SqlBasicRequestArgs)  {
            buffer.writeNullable(value.id) { buffer.writeString(it) }
            buffer.writeString(value.dialectId)
            buffer.writeString(value.text)
        }
        
        
    }
    override fun equals(other: Any?): Boolean  {
        if (this === other) return true
        // The check compares exact runtime classes, so an instance of any subclass is never equal
        // to this one, even when all its fields match.
        if (other == null || other::class != this::class) return false
        
        other as SqlBasicRequestArgs
        
        if (id != other.id) return false
        if (dialectId != other.dialectId) return false
        if (text != other.text) return false
        
        return true
    }
    override fun hashCode(): Int  {
        var __r = 0
        // A null id adds 0; for example, with id null, a dialectId hash of 2 and a text hash of 3,
        // the result is (0*31+2)*31+3 = 65.
        __r = __r*31 + if (id != null) id.hashCode() else 0
        __r = __r*31 + dialectId.hashCode()
        __r = __r*31 + text.hashCode()
        return __r
    }
    override fun print(printer: PrettyPrinter)  {
        printer.println("SqlBasicRequestArgs (")
        printer.indent {
            print("id = "); id.print(printer); println()
            print("dialectId = "); dialectId.print(printer); println()
            print("text = "); text.print(printer); println()
        }
        printer.print(")")
    }
    // Single-line rendering of the pretty-printed form
    override fun toString() = PrettyPrinter().singleLine().also { print(it) }.toString()
}
