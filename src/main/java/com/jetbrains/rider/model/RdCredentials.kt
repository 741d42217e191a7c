/*
 * Marshals a credential as its key followed by its value, delegating each part to that type's own
 * companion marshaller.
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
 * A credential to store under its key.
 */
data class RdCredentials (
    val key: CredentialsKey,
    val value: CredentialsValue
) : IPrintable {
    //companion
    companion object : IMarshaller<RdCredentials> {
        override val _type: KClass<RdCredentials> = RdCredentials::class
        override val id: RdId get() = RdId(-6599762136228988598)

        @Suppress("UNUSED_ANONYMOUS_PARAMETER")
        override fun read(ctx: SerializationCtx, buffer: AbstractBuffer): RdCredentials  {
            // The key must be read before the value, matching the order in write; swapping the
            // order would hand the key's bytes to the value's reader.
            val key = CredentialsKey.read(ctx, buffer)
            val value = CredentialsValue.read(ctx, buffer)
            return RdCredentials(key, value)
        }

        override fun write(ctx: SerializationCtx, buffer: AbstractBuffer, value: RdCredentials)  {
            CredentialsKey.write(ctx, buffer, value.key)
            CredentialsValue.write(ctx, buffer, value.value)
        }
    }
    //pretty print
    override fun print(printer: PrettyPrinter)  {
        printer.println("RdCredentials (")
        printer.indent {
            print("key = "); key.print(printer); println()
            print("value = "); value.print(printer); println()
        }
        printer.print(")")
    }
}
