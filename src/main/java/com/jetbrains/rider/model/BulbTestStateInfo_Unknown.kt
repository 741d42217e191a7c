package com.jetbrains.rider.model

import com.jetbrains.rd.framework.AbstractBuffer
import com.jetbrains.rd.framework.IMarshaller
import com.jetbrains.rd.framework.IUnknownInstance
import com.jetbrains.rd.framework.RdId
import com.jetbrains.rd.framework.SerializationCtx
import com.jetbrains.rd.util.string.PrettyPrinter
import kotlin.reflect.KClass

/**
 * Holds a bulb state of a kind this side does not know, with its id and its bytes.
 */
class BulbTestStateInfo_Unknown internal constructor(
    override val unknownId: RdId,
    val unknownBytes: ByteArray
) : BulbTestStateInfo(), IUnknownInstance {

    companion object : IMarshaller<BulbTestStateInfo_Unknown> {
        override val _type: KClass<BulbTestStateInfo_Unknown> = BulbTestStateInfo_Unknown::class
        override val id: RdId get() = RdId(4218104151321643183)

        @Suppress("UNUSED_PARAMETER")
        override fun read(ctx: SerializationCtx, buffer: AbstractBuffer): BulbTestStateInfo_Unknown  {
            // Unknown instances are built only by readUnknownInstance, which has the id and size.
            throw NotImplementedError("Unknown instances should not be read via serializer")
        }

        override fun write(ctx: SerializationCtx, buffer: AbstractBuffer, value: BulbTestStateInfo_Unknown)  {
            buffer.writeByteArrayRaw(value.unknownBytes)
        }
    }
    /**
     * No fields to compare: two unknown states are equal, like two instances of a known kind
     * without fields.
     */
    override fun equals(other: Any?): Boolean = other != null && other::class == this::class
    override fun hashCode(): Int = 0
    override fun print(printer: PrettyPrinter) {
        printer.print("BulbTestStateInfo_Unknown ()")
    }
    override fun toString(): String = PrettyPrinter().singleLine().also { print(it) }.toString()
}
