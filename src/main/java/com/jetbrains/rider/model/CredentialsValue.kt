/*
 * Holds a username and password and makes them sendable over the rd protocol. The companion
 * marshaller writes the username as a plain string and hands the password to RdSecureString's own
 * marshaller; read reverses this in the same order, and print lists both fields.
 */
package com.jetbrains.rider.model

import com.jetbrains.rd.framework.AbstractBuffer
import com.jetbrains.rd.framework.IMarshaller
import com.jetbrains.rd.framework.RdId
import com.jetbrains.rd.framework.SerializationCtx
import com.jetbrains.rd.framework.impl.RdSecureString
import com.jetbrains.rd.util.string.IPrintable
import com.jetbrains.rd.util.string.PrettyPrinter
import com.jetbrains.rd.util.string.print
import kotlin.reflect.KClass


/**
 * A stored credential; the password travels as a secure string.
 */
data class CredentialsValue (
    val username: String,
    val password: RdSecureString
) : IPrintable {
    //companion
    companion object : IMarshaller<CredentialsValue> {
        override val _type: KClass<CredentialsValue> = CredentialsValue::class
        override val id: RdId get() = RdId(-6863275321540526091)

        @Suppress("UNUSED_ANONYMOUS_PARAMETER")
        override fun read(ctx: SerializationCtx, buffer: AbstractBuffer): CredentialsValue  {
            val username = buffer.readString()
            // The password is read by RdSecureString's reader, not readString, and must come after
            // the username because write puts it second.
            val password = RdSecureString.read(ctx, buffer)
            return CredentialsValue(username, password)
        }

        override fun write(ctx: SerializationCtx, buffer: AbstractBuffer, value: CredentialsValue)  {
            buffer.writeString(value.username)
            RdSecureString.write(ctx, buffer, value.password)
        }
    }
    //pretty print
    override fun print(printer: PrettyPrinter)  {
        printer.println("CredentialsValue (")
        printer.indent {
            print("username = "); username.print(printer); println()
            // Printing the password is delegated to the secure string's own print rather than
            // reading its contents here.
            print("password = "); password.print(printer); println()
        }
        printer.print(")")
    }
}
