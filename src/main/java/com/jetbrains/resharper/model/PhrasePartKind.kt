package com.jetbrains.resharper.model

import com.jetbrains.rd.framework.AbstractBuffer
import com.jetbrains.rd.framework.FrameworkMarshallers
import com.jetbrains.rd.framework.IMarshaller
import com.jetbrains.rd.framework.RdId
import com.jetbrains.rd.framework.SerializationCtx
import com.jetbrains.rd.framework.UniversalMarshaller
import kotlin.reflect.KClass

/**
 * Kind of a part of a phrase to check: text to check, or a part to leave out. Sent by ordinal.
 */
enum class PhrasePartKind {
    TEXT,
    IGNORED;

    companion object : IMarshaller<PhrasePartKind> {
        val marshaller: UniversalMarshaller<PhrasePartKind> = FrameworkMarshallers.enum<PhrasePartKind>()

        override val _type: KClass<PhrasePartKind> = PhrasePartKind::class

        override val id: RdId get() = RdId(2632376202282453747)

        override fun read(ctx: SerializationCtx, buffer: AbstractBuffer): PhrasePartKind = marshaller.read(ctx, buffer)
        override fun write(ctx: SerializationCtx, buffer: AbstractBuffer, value: PhrasePartKind) = marshaller.write(ctx, buffer, value)
    }
}
