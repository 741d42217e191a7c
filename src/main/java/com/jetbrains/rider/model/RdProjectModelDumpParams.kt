package com.jetbrains.rider.model

import com.jetbrains.rd.framework.AbstractBuffer
import com.jetbrains.rd.framework.IMarshaller
import com.jetbrains.rd.framework.RdId
import com.jetbrains.rd.framework.SerializationCtx
import com.jetbrains.rd.framework.readEnum
import com.jetbrains.rd.framework.writeEnum
import kotlin.reflect.KClass


/**
 * How much of the project model a dump holds: the projects only, or their items too.
 */
enum class RdProjectModelDumpFlags {
    Projects,
    Full
}

/**
 * Whether a project-model dump also describes the solution itself.
 */
data class RdProjectModelSolutionDump (
    val enabled: Boolean
)

/**
 * What the front end asks to have dumped from the backend's project model.
 */
data class RdProjectModelDumpParams (
    val flags: RdProjectModelDumpFlags,
    val solutionDump: RdProjectModelSolutionDump
) {
    //companion
    companion object : IMarshaller<RdProjectModelDumpParams> {
        override val _type: KClass<RdProjectModelDumpParams> = RdProjectModelDumpParams::class
        override val id: RdId get() = RdId(4419683542153306573)

        override fun read(ctx: SerializationCtx, buffer: AbstractBuffer): RdProjectModelDumpParams  {
            val flags = buffer.readEnum<RdProjectModelDumpFlags>()
            val solutionDump = RdProjectModelSolutionDump(buffer.readBoolean())
            return RdProjectModelDumpParams(flags, solutionDump)
        }

        override fun write(ctx: SerializationCtx, buffer: AbstractBuffer, value: RdProjectModelDumpParams)  {
            buffer.writeEnum(value.flags)
            buffer.writeBoolean(value.solutionDump.enabled)
        }
    }
}
