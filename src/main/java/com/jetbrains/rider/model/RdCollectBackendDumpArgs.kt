/*
 * Marshals a dump request as a long process id followed by a string, under a fixed RdId.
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
 * Asks the front end for a thread dump of the backend process [pid]; the description goes into the dump request.
 */
data class RdCollectBackendDumpArgs (
    val pid: Long,
    val requestDescription: String
) : IPrintable {
    //companion
    companion object : IMarshaller<RdCollectBackendDumpArgs> {
        override val _type: KClass<RdCollectBackendDumpArgs> = RdCollectBackendDumpArgs::class
        /**
         * The id is a fixed constant rather than one mixed from the name, so renaming the class
         * leaves the wire id unchanged.
         */
        override val id: RdId get() = RdId(-8059013119532407283)

        @Suppress("UNUSED_ANONYMOUS_PARAMETER")
        override fun read(ctx: SerializationCtx, buffer: AbstractBuffer): RdCollectBackendDumpArgs  {
            // The fields are read in the same order write emits them: the long pid first, then the
            // string.
            val pid = buffer.readLong()
            val requestDescription = buffer.readString()
            return RdCollectBackendDumpArgs(pid, requestDescription)
        }

        override fun write(ctx: SerializationCtx, buffer: AbstractBuffer, value: RdCollectBackendDumpArgs)  {
            buffer.writeLong(value.pid)
            buffer.writeString(value.requestDescription)
        }
    }
    //pretty print
    override fun print(printer: PrettyPrinter)  {
        printer.println("RdCollectBackendDumpArgs (")
        printer.indent {
            // Both fields are printed through the print extension on the value, each on its own
            // indented line.
            print("pid = "); pid.print(printer); println()
            print("requestDescription = "); requestDescription.print(printer); println()
        }
        printer.print(")")
    }
}
