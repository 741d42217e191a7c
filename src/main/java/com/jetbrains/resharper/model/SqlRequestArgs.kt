/*
 * Base for SQL requests that share an optional id, a dialect id and the text to process; subtypes
 * such as SqlReformatActionArgs write their own fields after these three.
 */
package com.jetbrains.resharper.model

import com.jetbrains.rd.framework.AbstractBuffer
import com.jetbrains.rd.framework.IAbstractDeclaration
import com.jetbrains.rd.framework.RdId
import com.jetbrains.rd.framework.SerializationCtx
import com.jetbrains.rd.framework.readNullable
import com.jetbrains.rd.util.string.IPrintable

abstract class SqlRequestArgs (
    val id: String?,
    val dialectId: String,
    val text: String
) : IPrintable {
    companion object : IAbstractDeclaration<SqlRequestArgs> {
        /**
         * Reads the three shared fields of a subtype this side does not recognise, then copies
         * whatever remains of its size bytes, counted from the start position, into
         * SqlRequestArgs_Unknown; for size 40 with 25 bytes of shared fields, 15 bytes are copied.
         */
        override fun readUnknownInstance(ctx: SerializationCtx, buffer: AbstractBuffer, unknownId: RdId, size: Int): SqlRequestArgs  {
            val objectStartPosition = buffer.position
            val id = buffer.readNullable { buffer.readString() }
            val dialectId = buffer.readString()
            val text = buffer.readString()
            // keep the remaining bytes of the unknown subtype as they are
            val unknownBytes = ByteArray(objectStartPosition + size - buffer.position)
            buffer.readByteArrayRaw(unknownBytes)
            return SqlRequestArgs_Unknown(id, dialectId, text, unknownId, unknownBytes)
        }
        
        
    }
}
