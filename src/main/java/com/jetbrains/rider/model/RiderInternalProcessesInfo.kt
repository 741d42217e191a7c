/*
 * Describes one process by pid, display name and whether it runs on .NET, and serializes it. The
 * companion is the marshaller: write puts the three fields in a fixed order and read takes them
 * back in that same order, so a new field must go into both at the same position. print renders
 * the value as an indented block.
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
 * A helper process the backend runs (a worker, a build host), told to the front end so that it can
 * track it while it is in the set.
 */
data class RiderInternalProcessesInfo (
    val pid: Long,
    val userFriendlyName: String,
    val isDotnetProcess: Boolean
) : IPrintable {
    //companion
    companion object : IMarshaller<RiderInternalProcessesInfo> {
        override val _type: KClass<RiderInternalProcessesInfo> = RiderInternalProcessesInfo::class
        /**
         * Fixed rather than mixed from the type name, so renaming the class leaves the id
         * unchanged.
         */
        override val id: RdId get() = RdId(5134586896832927668)

        @Suppress("UNUSED_ANONYMOUS_PARAMETER")
        override fun read(ctx: SerializationCtx, buffer: AbstractBuffer): RiderInternalProcessesInfo  {
            val pid = buffer.readLong()
            val userFriendlyName = buffer.readString()
            val isDotnetProcess = buffer.readBool()
            return RiderInternalProcessesInfo(pid, userFriendlyName, isDotnetProcess)
        }

        override fun write(ctx: SerializationCtx, buffer: AbstractBuffer, value: RiderInternalProcessesInfo)  {
            buffer.writeLong(value.pid)
            buffer.writeString(value.userFriendlyName)
            buffer.writeBool(value.isDotnetProcess)
        }
    }
    //pretty print
    override fun print(printer: PrettyPrinter)  {
        // For pid 42 the output is "RiderInternalProcessesInfo (", then three indented "name =
        // value" lines, then ")" with no trailing newline.
        printer.println("RiderInternalProcessesInfo (")
        printer.indent {
            print("pid = "); pid.print(printer); println()
            print("userFriendlyName = "); userFriendlyName.print(printer); println()
            print("isDotnetProcess = "); isDotnetProcess.print(printer); println()
        }
        printer.print(")")
    }
}
