package com.jetbrains.rider.model

import com.jetbrains.rd.framework.AbstractBuffer
import com.jetbrains.rd.framework.IAbstractDeclaration
import com.jetbrains.rd.framework.RdId
import com.jetbrains.rd.framework.SerializationCtx
import com.jetbrains.rd.util.string.IPrintable

/**
 * Base of the states of the bulb items a test looks at; a state this side does not know is read as
 * BulbTestStateInfo_Unknown.
 */
abstract class BulbTestStateInfo : IPrintable {

    companion object : IAbstractDeclaration<BulbTestStateInfo> {
        /**
         * There are no common fields: the whole instance is kept as raw bytes, so it can be written
         * back unchanged.
         */
        override fun readUnknownInstance(ctx: SerializationCtx, buffer: AbstractBuffer, unknownId: RdId, size: Int): BulbTestStateInfo  {
            val unknownBytes = ByteArray(size)
            buffer.readByteArrayRaw(unknownBytes)
            return BulbTestStateInfo_Unknown(unknownId, unknownBytes)
        }
    }
}
