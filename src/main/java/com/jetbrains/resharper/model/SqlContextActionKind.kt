/*
 * Lists the kinds of SQL context actions and encodes each one on the rd protocol as a plain Int
 * ordinal. The companion object serves as the marshaller, and its read and write hand off to the
 * one built by FrameworkMarshallers.create. Because the ordinal is the wire value, reordering or
 * inserting constants changes what both sides decode.
 */
package com.jetbrains.resharper.model

import com.jetbrains.rd.framework.AbstractBuffer
import com.jetbrains.rd.framework.FrameworkMarshallers
import com.jetbrains.rd.framework.IMarshaller
import com.jetbrains.rd.framework.RdId
import com.jetbrains.rd.framework.SerializationCtx
import kotlin.reflect.KClass

enum class SqlContextActionKind {
    QUICK_FIX,
    STATEMENT_SUPPRESS,
    FILE_SUPPRESS,
    ABSTRACT_SUPPRESS,
    OTHER;
    companion object : IMarshaller<SqlContextActionKind> {
        override val _type: KClass<SqlContextActionKind> = SqlContextActionKind::class

        override val id: RdId get() = RdId(1754684981647878782L)

        override fun read(ctx: SerializationCtx, buffer: AbstractBuffer): SqlContextActionKind = marshaller.read(ctx, buffer)

        override fun write(ctx: SerializationCtx, buffer: AbstractBuffer, value: SqlContextActionKind) = marshaller.write(ctx, buffer, value)

        val marshaller = FrameworkMarshallers.create(SqlContextActionKind::class, { buffer ->
            val ordinal = buffer.readInt()
            // A value outside 0..4 (for example 5) fails here with IllegalArgumentException
            // instead of indexing past the array.
            require(ordinal in 0..values().lastIndex) { "'$ordinal' not in range of ${SqlContextActionKind::class.simpleName} values: [0..${values().lastIndex}]" }
            SqlContextActionKind.values()[ordinal]
        }, { buffer, value ->
            buffer.writeInt(value.ordinal)
        })

    }
}
