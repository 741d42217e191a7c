/*
 * Carries five indentation settings for SQL text as an immutable value and moves them across an rd
 * protocol connection. The companion marshaller writes the three Int fields and then the two
 * Boolean fields in declaration order, and read takes them back in the same order, so both sides
 * must keep that sequence in step. Equality and hashing compare all five fields, and print renders
 * them as a multi-line block for PrettyPrinter output.
 */
package com.jetbrains.resharper.model

import com.jetbrains.rd.framework.AbstractBuffer
import com.jetbrains.rd.framework.IMarshaller
import com.jetbrains.rd.framework.RdId
import com.jetbrains.rd.framework.SerializationCtx
import com.jetbrains.rd.framework.readBool
import com.jetbrains.rd.framework.writeBool
import com.jetbrains.rd.util.string.IPrintable
import com.jetbrains.rd.util.string.PrettyPrinter
import com.jetbrains.rd.util.string.print
import kotlin.reflect.KClass

data class SqlIndentSettings (
    val indentSize: Int,
    val continuationIndentSize: Int,
    val tabSize: Int,
    val useTabs: Boolean,
    val keepIndentOnEmptyLines: Boolean
) : IPrintable {
    
    companion object : IMarshaller<SqlIndentSettings> {
        override val _type: KClass<SqlIndentSettings> = SqlIndentSettings::class
        /**
         * The getter builds a new RdId from the same constant on every access, so the value never
         * changes at run time.
         */
        override val id: RdId get() = RdId(-7746046436748102006L)
        
        @Suppress("UNCHECKED_CAST")
        override fun read(ctx: SerializationCtx, buffer: AbstractBuffer): SqlIndentSettings  {
            // Reads must mirror write exactly: swapping two Int reads or two Boolean reads would
            // still succeed but would put values into the wrong fields.
            val indentSize = buffer.readInt()
            val continuationIndentSize = buffer.readInt()
            val tabSize = buffer.readInt()
            val useTabs = buffer.readBool()
            val keepIndentOnEmptyLines = buffer.readBool()
            return SqlIndentSettings(indentSize, continuationIndentSize, tabSize, useTabs, keepIndentOnEmptyLines)
        }
        
        override fun write(ctx: SerializationCtx, buffer: AbstractBuffer, value: SqlIndentSettings)  {
            buffer.writeInt(value.indentSize)
            buffer.writeInt(value.continuationIndentSize)
            buffer.writeInt(value.tabSize)
            buffer.writeBool(value.useTabs)
            buffer.writeBool(value.keepIndentOnEmptyLines)
        }
        
        
        
    }
    override fun equals(other: Any?): Boolean  {
        if (this === other) return true
        // Comparing runtime classes rather than using an is check means an instance of any other
        // class, subclasses included, never equals this one.
        if (other == null || other::class != this::class) return false
        
        other as SqlIndentSettings
        
        if (indentSize != other.indentSize) return false
        if (continuationIndentSize != other.continuationIndentSize) return false
        if (tabSize != other.tabSize) return false
        if (useTabs != other.useTabs) return false
        if (keepIndentOnEmptyLines != other.keepIndentOnEmptyLines) return false
        
        return true
    }
    override fun hashCode(): Int  {
        // Each step multiplies by 31 and adds the next field's hash, wrapping on Int overflow;
        // with 4, 8, 4, false, false the result runs 4, 132, 4096, 128213, 3975840, since false
        // hashes to 1237.
        var __r = 0
        __r = __r*31 + indentSize.hashCode()
        __r = __r*31 + continuationIndentSize.hashCode()
        __r = __r*31 + tabSize.hashCode()
        __r = __r*31 + useTabs.hashCode()
        __r = __r*31 + keepIndentOnEmptyLines.hashCode()
        return __r
    }
    override fun print(printer: PrettyPrinter)  {
        printer.println("SqlIndentSettings (")
        // Field lines are printed inside indent and the closing parenthesis after it, so only the
        // field lines are shifted.
        printer.indent {
            print("indentSize = "); indentSize.print(printer); println()
            print("continuationIndentSize = "); continuationIndentSize.print(printer); println()
            print("tabSize = "); tabSize.print(printer); println()
            print("useTabs = "); useTabs.print(printer); println()
            print("keepIndentOnEmptyLines = "); keepIndentOnEmptyLines.print(printer); println()
        }
        printer.print(")")
    }
}
