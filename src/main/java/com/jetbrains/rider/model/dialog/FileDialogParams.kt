/*
 * Marshals file-dialog parameters in a fixed sequence. First come the title and the starting
 * folder, written through RdFileSystemPath's marshaller. Then come a presence flag with the
 * optional fileName, and finally the filters through ChooseFileType's marshaller; read consumes
 * exactly the same sequence.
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
 * What a file dialog the backend asks for shows: its title, the folder it starts in, the proposed file
 * name (save dialogs) and its file filters.
 */
data class FileDialogParams(
    val windowTitle: String,
    val initialDir: RdFileSystemPath,
    val fileName: String?,
    val fileTypes: List<ChooseFileType>
) {
    companion object : IMarshaller<FileDialogParams> {
        override val _type: KClass<FileDialogParams> = FileDialogParams::class
        override val id: RdId get() = RdId.Null.mix("FileDialogParams")

        override fun read(ctx: SerializationCtx, buffer: AbstractBuffer): FileDialogParams {
            val windowTitle = buffer.readString()
            val initialDir = RdFileSystemPath.read(ctx, buffer)
            val fileName = if (buffer.readBoolean()) buffer.readString() else null
            // The filter list is read after fileName, matching write; an empty list on the wire
            // gives an empty fileTypes.
            return FileDialogParams(windowTitle, initialDir, fileName, buffer.readList { ChooseFileType.read(ctx, buffer) })
        }

        override fun write(ctx: SerializationCtx, buffer: AbstractBuffer, value: FileDialogParams) {
            buffer.writeString(value.windowTitle)
            RdFileSystemPath.write(ctx, buffer, value.initialDir)
            // fileName is the only optional field. Leaving out its flag would shift every later
            // field for the reader.
            buffer.writeBoolean(value.fileName != null)
            value.fileName?.let { buffer.writeString(it) }
            buffer.writeList(value.fileTypes) { ChooseFileType.write(ctx, buffer, it) }
        }
    }
}
