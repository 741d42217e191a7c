/*
 * Marshals a file-dialog filter for the rd protocol. write emits a presence flag for displayName,
 * then the name only when it is present, then the extensions list; read consumes the same sequence
 * in the same order.
 */
package com.jetbrains.rider.model.dialog

import com.jetbrains.rd.framework.AbstractBuffer
import com.jetbrains.rd.framework.IMarshaller
import com.jetbrains.rd.framework.RdId
import com.jetbrains.rd.framework.SerializationCtx
import com.jetbrains.rd.framework.readList
import com.jetbrains.rd.framework.writeList
import kotlin.reflect.KClass

/**
 * A file filter of a file dialog: its name and the extensions it lets through ("*" for any).
 */
data class ChooseFileType(
    val displayName: String?,
    val extensions: List<String>
) {
    companion object : IMarshaller<ChooseFileType> {
        override val _type: KClass<ChooseFileType> = ChooseFileType::class
        override val id: RdId get() = RdId.Null.mix("ChooseFileType")

        override fun read(ctx: SerializationCtx, buffer: AbstractBuffer): ChooseFileType {
            val displayName = if (buffer.readBoolean()) buffer.readString() else null
            return ChooseFileType(displayName, buffer.readList { buffer.readString() })
        }

        override fun write(ctx: SerializationCtx, buffer: AbstractBuffer, value: ChooseFileType) {
            // For displayName "Images" and extensions ["png", "jpg"], the stream holds true,
            // "Images", then the two strings. For a null name it holds false and goes straight to
            // the list.
            buffer.writeBoolean(value.displayName != null)
            value.displayName?.let { buffer.writeString(it) }
            buffer.writeList(value.extensions) { buffer.writeString(it) }
        }
    }
}
