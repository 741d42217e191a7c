/*
 * Holds one key and value pair as two strings, marshals them key first, and prints itself as an
 * indented block.
 */
package com.jetbrains.rider.model

import com.jetbrains.rd.framework.AbstractBuffer
import com.jetbrains.rd.framework.IMarshaller
import com.jetbrains.rd.framework.RdId
import com.jetbrains.rd.framework.SerializationCtx
import com.jetbrains.rd.util.string.IPrintable
import com.jetbrains.rd.util.string.PrettyPrinter
import com.jetbrains.rd.util.string.print
import kotlin.reflect.KClass


/**
 * One setting (or environment variable) a test sets on the backend.
 */
data class RdTestSettingsEntry (
    val key: String,
    val value: String
) : IPrintable {
    //companion
    companion object : IMarshaller<RdTestSettingsEntry> {
        override val _type: KClass<RdTestSettingsEntry> = RdTestSettingsEntry::class
        /**
         * A fixed id for this type; both sides must use this same value for this marshaller to be
         * matched to the type.
         */
        override val id: RdId get() = RdId(-7742054906674755989)

        /**
         * The ctx parameter goes unused because both fields are plain strings, read in the order
         * write puts them.
         */
        @Suppress("UNUSED_ANONYMOUS_PARAMETER")
        override fun read(ctx: SerializationCtx, buffer: AbstractBuffer): RdTestSettingsEntry  {
            val key = buffer.readString()
            val value = buffer.readString()
            return RdTestSettingsEntry(key, value)
        }

        override fun write(ctx: SerializationCtx, buffer: AbstractBuffer, value: RdTestSettingsEntry)  {
            buffer.writeString(value.key)
            buffer.writeString(value.value)
        }
    }
    //pretty print
    override fun print(printer: PrettyPrinter)  {
        // The output is the type name and an opening parenthesis, then one indented line per field
        // with the key first, then a closing parenthesis with no trailing newline.
        printer.println("RdTestSettingsEntry (")
        printer.indent {
            print("key = "); key.print(printer); println()
            print("value = "); value.print(printer); println()
        }
        printer.print(")")
    }
}
