/*
 * Marshals one memory reading as four longs followed by four ints, in the order the constructor
 * declares them, under a fixed RdId.
 */
package com.jetbrains.rider.model

import com.jetbrains.rd.framework.AbstractBuffer
import com.jetbrains.rd.framework.IMarshaller
import com.jetbrains.rd.framework.RdId
import com.jetbrains.rd.framework.SerializationCtx
import kotlin.reflect.KClass


/**
 * One reading of the backend process's memory, in bytes, with its garbage-collection counts per generation.
 */
data class RdMemoryUsageState (
    val allocatedManagedMemory: Long,
    val workingSet: Long,
    val privateMemorySize: Long,
    val virtualMemorySize: Long,
    val collectionCount0: Int,
    val collectionCount1: Int,
    val collectionCount2: Int,
    val collectionCountLoh: Int
) {
    //companion
    companion object : IMarshaller<RdMemoryUsageState> {
        override val _type: KClass<RdMemoryUsageState> = RdMemoryUsageState::class
        /**
         * The id is a fixed constant, not one mixed from the name, so renaming the class leaves it
         * unchanged.
         */
        override val id: RdId get() = RdId(3304515208317716781)

        /**
         * Kotlin evaluates arguments left to right, so the eight reads fill the fields in
         * declaration order. This matches the order of the writes below, which must stay in step
         * with it.
         */
        override fun read(ctx: SerializationCtx, buffer: AbstractBuffer): RdMemoryUsageState  {
            return RdMemoryUsageState(buffer.readLong(), buffer.readLong(), buffer.readLong(), buffer.readLong(),
                                      buffer.readInt(), buffer.readInt(), buffer.readInt(), buffer.readInt())
        }

        /**
         * The longs go first and the ints after, field by field, exactly as read consumes them.
         */
        override fun write(ctx: SerializationCtx, buffer: AbstractBuffer, value: RdMemoryUsageState)  {
            buffer.writeLong(value.allocatedManagedMemory)
            buffer.writeLong(value.workingSet)
            buffer.writeLong(value.privateMemorySize)
            buffer.writeLong(value.virtualMemorySize)
            buffer.writeInt(value.collectionCount0)
            buffer.writeInt(value.collectionCount1)
            buffer.writeInt(value.collectionCount2)
            buffer.writeInt(value.collectionCountLoh)
        }
    }
}
