/*
 * Marshals the commands that the front end sends to change project items. Each command is a list
 * of per-item entries: RdAddItemData for adds, RdRenameItemData for renames, and plain item ids
 * for exclusions. Every companion's RdId is mixed from its type name. A command's marshaller
 * writes its list with writeList and delegates each element to that element's own companion.
 */
package com.jetbrains.rider.model

import com.jetbrains.rd.framework.AbstractBuffer
import com.jetbrains.rd.framework.IMarshaller
import com.jetbrains.rd.framework.RdId
import com.jetbrains.rd.framework.SerializationCtx
import com.jetbrains.rd.framework.readList
import com.jetbrains.rd.framework.readNullable
import com.jetbrains.rd.framework.writeList
import com.jetbrains.rd.framework.writeNullable
import kotlin.reflect.KClass


/**
 * A change of the project model the front end asks the backend to make.
 */
sealed class RdProjectModelCommand

/**
 * Adds the file at [path] to the project item [parentId]; [relativeToId] places it next to another item.
 */
data class RdAddItemData (
    val path: String,
    val parentId: Int,
    val relativeToId: Int?,
    val isUserAction: Boolean
) {
    //companion
    companion object : IMarshaller<RdAddItemData> {
        override val _type: KClass<RdAddItemData> = RdAddItemData::class
        /**
         * The id depends only on this string, so the string must stay the same on both ends.
         */
        override val id: RdId get() = RdId.Null.mix("RdAddItemData")

        /**
         * The wire order is path, parent id, nullable relative id, then the flag; read and write
         * must keep that order in step.
         */
        override fun read(ctx: SerializationCtx, buffer: AbstractBuffer): RdAddItemData  {
            val path = buffer.readString()
            val parentId = buffer.readInt()
            // A null relativeToId is sent as just the absent flag, with no int after it.
            val relativeToId = buffer.readNullable { buffer.readInt() }
            val isUserAction = buffer.readBoolean()
            return RdAddItemData(path, parentId, relativeToId, isUserAction)
        }

        override fun write(ctx: SerializationCtx, buffer: AbstractBuffer, value: RdAddItemData)  {
            buffer.writeString(value.path)
            buffer.writeInt(value.parentId)
            buffer.writeNullable(value.relativeToId) { buffer.writeInt(it) }
            buffer.writeBoolean(value.isUserAction)
        }
    }
}

/**
 * Gives the project item [id] the name [newName].
 */
data class RdRenameItemData (
    val id: Int,
    val newName: String
) {
    //companion
    companion object : IMarshaller<RdRenameItemData> {
        override val _type: KClass<RdRenameItemData> = RdRenameItemData::class
        override val id: RdId get() = RdId.Null.mix("RdRenameItemData")

        /**
         * The id is read before the new name, matching write.
         */
        override fun read(ctx: SerializationCtx, buffer: AbstractBuffer): RdRenameItemData  {
            val id = buffer.readInt()
            val newName = buffer.readString()
            return RdRenameItemData(id, newName)
        }

        override fun write(ctx: SerializationCtx, buffer: AbstractBuffer, value: RdRenameItemData)  {
            buffer.writeInt(value.id)
            buffer.writeString(value.newName)
        }
    }
}

/**
 * Adds a batch of items; each entry carries its own parent and placement.
 */
data class RdAddItemsCommand (
    val items: List<RdAddItemData>
) : RdProjectModelCommand() {
    //companion
    companion object : IMarshaller<RdAddItemsCommand> {
        override val _type: KClass<RdAddItemsCommand> = RdAddItemsCommand::class
        override val id: RdId get() = RdId.Null.mix("RdAddItemsCommand")

        override fun read(ctx: SerializationCtx, buffer: AbstractBuffer): RdAddItemsCommand  {
            // readList reads the count first and then that many entries, each decoded by
            // RdAddItemData's marshaller.
            return RdAddItemsCommand(buffer.readList { RdAddItemData.read(ctx, buffer) })
        }

        override fun write(ctx: SerializationCtx, buffer: AbstractBuffer, value: RdAddItemsCommand)  {
            buffer.writeList(value.items) { v -> RdAddItemData.write(ctx, buffer, v) }
        }
    }
}

/**
 * Takes the project items [items] (by id) out of their projects; the files stay on disk.
 */
data class RdExcludeItemsCommand (
    val items: List<Int>
) : RdProjectModelCommand() {
    //companion
    companion object : IMarshaller<RdExcludeItemsCommand> {
        override val _type: KClass<RdExcludeItemsCommand> = RdExcludeItemsCommand::class
        override val id: RdId get() = RdId.Null.mix("RdExcludeItemsCommand")

        /**
         * The list is a count followed by the raw item ids, so an empty command costs only the
         * count.
         */
        override fun read(ctx: SerializationCtx, buffer: AbstractBuffer): RdExcludeItemsCommand  {
            return RdExcludeItemsCommand(buffer.readList { buffer.readInt() })
        }

        override fun write(ctx: SerializationCtx, buffer: AbstractBuffer, value: RdExcludeItemsCommand)  {
            buffer.writeList(value.items) { v -> buffer.writeInt(v) }
        }
    }
}

/**
 * Renames a batch of items; each entry pairs an item id with its new name.
 */
data class RdRenameItemsCommand (
    val items: List<RdRenameItemData>
) : RdProjectModelCommand() {
    //companion
    companion object : IMarshaller<RdRenameItemsCommand> {
        override val _type: KClass<RdRenameItemsCommand> = RdRenameItemsCommand::class
        override val id: RdId get() = RdId.Null.mix("RdRenameItemsCommand")

        override fun read(ctx: SerializationCtx, buffer: AbstractBuffer): RdRenameItemsCommand  {
            // Each entry is decoded by RdRenameItemData's marshaller, in the order the list was
            // written.
            return RdRenameItemsCommand(buffer.readList { RdRenameItemData.read(ctx, buffer) })
        }

        override fun write(ctx: SerializationCtx, buffer: AbstractBuffer, value: RdRenameItemsCommand)  {
            buffer.writeList(value.items) { v -> RdRenameItemData.write(ctx, buffer, v) }
        }
    }
}
