/*
 * Pairs a path with a description and with whether it names a file or a folder, and marshals it as
 * two strings followed by the kind.
 */
package com.jetbrains.rider.model

import com.jetbrains.rd.framework.AbstractBuffer
import com.jetbrains.rd.framework.IMarshaller
import com.jetbrains.rd.framework.RdId
import com.jetbrains.rd.framework.SerializationCtx
import com.jetbrains.rd.framework.readEnum
import com.jetbrains.rd.framework.writeEnum
import kotlin.reflect.KClass


/**
 * The kind goes over the wire through writeEnum and readEnum, which work by constant position.
 * Reordering the constants or inserting a new one changes what the other side reads.
 */
enum class RdSpecialPathKind {
    File,
    Folder
}

/**
 * A path the backend names for troubleshooting (its log folder, caches), with what it is.
 */
data class RdSpecialPath (
    val description: String,
    val fullPath: String,
    val kind: RdSpecialPathKind
) {
    //companion
    companion object : IMarshaller<RdSpecialPath> {
        override val _type: KClass<RdSpecialPath> = RdSpecialPath::class
        override val id: RdId get() = RdId(-2286452436178377315)

        /**
         * Fields are read in the same order that write puts them down, so a change to either
         * method needs the same change in the other.
         */
        override fun read(ctx: SerializationCtx, buffer: AbstractBuffer): RdSpecialPath  {
            val description = buffer.readString()
            val fullPath = buffer.readString()
            val kind = buffer.readEnum<RdSpecialPathKind>()
            return RdSpecialPath(description, fullPath, kind)
        }

        override fun write(ctx: SerializationCtx, buffer: AbstractBuffer, value: RdSpecialPath)  {
            buffer.writeString(value.description)
            buffer.writeString(value.fullPath)
            buffer.writeEnum(value.kind)
        }
    }
}
