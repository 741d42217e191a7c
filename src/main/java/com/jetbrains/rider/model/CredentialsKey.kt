/*
 * Carries a credential's owning subsystem and its key as a data class that the rd protocol can
 * send. The companion marshaller writes the two strings in a fixed order and reads them back in
 * that same order, and print renders both fields for diagnostics.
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
 * Names a stored credential: the subsystem that owns it and its key there.
 */
data class CredentialsKey (
    val subsystem: String,
    val key: String
) : IPrintable {
    //companion
    companion object : IMarshaller<CredentialsKey> {
        override val _type: KClass<CredentialsKey> = CredentialsKey::class
        /**
         * A getter, but it returns an equal constant on every read, so this type keeps one id
         * across calls.
         */
        override val id: RdId get() = RdId(-5573797145366618653)

        @Suppress("UNUSED_ANONYMOUS_PARAMETER")
        override fun read(ctx: SerializationCtx, buffer: AbstractBuffer): CredentialsKey  {
            // Fields are read in exactly the order write emits them, subsystem first; changing the
            // order on one side alone would swap the two strings.
            val subsystem = buffer.readString()
            val key = buffer.readString()
            return CredentialsKey(subsystem, key)
        }

        override fun write(ctx: SerializationCtx, buffer: AbstractBuffer, value: CredentialsKey)  {
            buffer.writeString(value.subsystem)
            buffer.writeString(value.key)
        }
    }
    //pretty print
    override fun print(printer: PrettyPrinter)  {
        printer.println("CredentialsKey (")
        printer.indent {
            print("subsystem = "); subsystem.print(printer); println()
            print("key = "); key.print(printer); println()
        }
        printer.print(")")
    }
}
