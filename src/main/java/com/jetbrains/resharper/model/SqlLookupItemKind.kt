/*
 * Defines the kinds an SQL completion entry can have and lets values of this enum cross the rd
 * protocol. The companion object is itself the marshaller for the type: its read and write hand
 * the work to one enum marshaller built by the framework.
 */
package com.jetbrains.resharper.model

import com.jetbrains.rd.framework.AbstractBuffer
import com.jetbrains.rd.framework.FrameworkMarshallers
import com.jetbrains.rd.framework.IMarshaller
import com.jetbrains.rd.framework.RdId
import com.jetbrains.rd.framework.SerializationCtx
import com.jetbrains.rd.framework.UniversalMarshaller
import kotlin.reflect.KClass

enum class SqlLookupItemKind {
    OTHER,
    KEYWORD,
    LIVE_TEMPLATE,
    FUNCTION,
    TABLE,
    VIEW,
    SCHEMA,
    COLUMN,
    KEY,
    FOREIGN_KEY,
    VARIABLE,
    USER,
    ROLE,
    GROUP,
    ROUTINE,
    IGNORED;
    companion object : IMarshaller<SqlLookupItemKind> {
        // Serializes the enum by its ordinal
        val marshaller: UniversalMarshaller<SqlLookupItemKind> = FrameworkMarshallers.enum<SqlLookupItemKind>()

        override val _type: KClass<SqlLookupItemKind> = SqlLookupItemKind::class
        
        /**
         * The getter builds a new RdId from the same constant on every access, so each call
         * returns an equal id.
         */
        override val id: RdId get() = RdId(-7208128636339704196)
        
        /**
         * Both read and write only delegate, so these values are decoded exactly as the framework
         * enum marshaller encodes them.
         */
        override fun read(ctx: SerializationCtx, buffer: AbstractBuffer): SqlLookupItemKind = marshaller.read(ctx, buffer)
        override fun write(ctx: SerializationCtx, buffer: AbstractBuffer, value: SqlLookupItemKind) = marshaller.write(ctx, buffer, value)
    }
}
