/*
 * Wraps a path string for the rd protocol. Its marshaller writes and reads only that string, and
 * its id comes from mixing the name "RdFileSystemPath" into the null RdId. That lets DialogModel
 * and FileDialogParams embed it directly.
 */
package com.jetbrains.rider.model.dialog

import com.jetbrains.rd.framework.AbstractBuffer
import com.jetbrains.rd.framework.IMarshaller
import com.jetbrains.rd.framework.RdId
import com.jetbrains.rd.framework.SerializationCtx
import kotlin.reflect.KClass

/**
 * A path on the front end's file system.
 */
data class RdFileSystemPath(
    val path: String
) {
    companion object : IMarshaller<RdFileSystemPath> {
        override val _type: KClass<RdFileSystemPath> = RdFileSystemPath::class
        override val id: RdId get() = RdId.Null.mix("RdFileSystemPath")

        override fun read(ctx: SerializationCtx, buffer: AbstractBuffer): RdFileSystemPath = RdFileSystemPath(buffer.readString())

        override fun write(ctx: SerializationCtx, buffer: AbstractBuffer, value: RdFileSystemPath) {
            buffer.writeString(value.path)
        }
    }
}
