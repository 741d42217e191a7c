package com.jetbrains.rider.model

import com.jetbrains.rd.framework.AbstractBuffer
import com.jetbrains.rd.framework.IMarshaller
import com.jetbrains.rd.framework.RdId
import com.jetbrains.rd.framework.SerializationCtx
import kotlin.reflect.KClass


/**
 * A project of the solution that can be run: its name and the path of its project file.
 */
data class RunnableProject (
    val name: String,
    val projectFilePath: String
) {
    //companion
    companion object : IMarshaller<RunnableProject> {
        override val _type: KClass<RunnableProject> = RunnableProject::class
        override val id: RdId get() = RdId(1528049663118410762)

        override fun read(ctx: SerializationCtx, buffer: AbstractBuffer): RunnableProject  {
            return RunnableProject(buffer.readString(), buffer.readString())
        }

        override fun write(ctx: SerializationCtx, buffer: AbstractBuffer, value: RunnableProject)  {
            buffer.writeString(value.name)
            buffer.writeString(value.projectFilePath)
        }
    }
}
