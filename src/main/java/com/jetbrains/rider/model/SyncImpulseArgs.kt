/*
 * Carries one flag, waitForCaches, across the rd protocol. The companion object is its marshaller:
 * it writes the flag as a single boolean and reads it back into a new instance. print renders the
 * instance for debug output.
 */
package com.jetbrains.rider.model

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


/**
 * Arguments of a sync impulse: whether the backend waits for its caches to be ready before it answers.
 */
data class SyncImpulseArgs (
    val waitForCaches: Boolean
) : IPrintable {
    //companion
    companion object : IMarshaller<SyncImpulseArgs> {
        override val _type: KClass<SyncImpulseArgs> = SyncImpulseArgs::class
        override val id: RdId get() = RdId(-3232202844604297801)

        @Suppress("UNUSED_ANONYMOUS_PARAMETER")
        override fun read(ctx: SerializationCtx, buffer: AbstractBuffer): SyncImpulseArgs  {
            val waitForCaches = buffer.readBool()
            return SyncImpulseArgs(waitForCaches)
        }

        override fun write(ctx: SerializationCtx, buffer: AbstractBuffer, value: SyncImpulseArgs)  {
            // Must stay the mirror of read: one boolean and nothing more, or the peer would
            // misread whatever follows in the stream.
            buffer.writeBool(value.waitForCaches)
        }
    }
    //pretty print
    override fun print(printer: PrettyPrinter)  {
        // Prints as "SyncImpulseArgs (", then an indented line such as "waitForCaches = true",
        // then a closing ")".
        printer.println("SyncImpulseArgs (")
        printer.indent {
            print("waitForCaches = "); waitForCaches.print(printer); println()
        }
        printer.print(")")
    }
}
