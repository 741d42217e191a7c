package com.jetbrains.resharper.model

import com.jetbrains.rd.framework.AbstractBuffer
import com.jetbrains.rd.framework.FrameworkMarshallers
import com.jetbrains.rd.framework.IMarshaller
import com.jetbrains.rd.framework.RdId
import com.jetbrains.rd.framework.SerializationCtx
import com.jetbrains.rd.framework.UniversalMarshaller
import kotlin.reflect.KClass

/**
 * Kind of text a phrase to check comes from: the kinds CheckingScope switches on and off, and
 * plain text. Sent by ordinal.
 */
enum class TextDomain {
    PLAIN_TEXT,
    COMMENTS,
    DOCUMENTATION,
    LITERALS;

    companion object : IMarshaller<TextDomain> {
        val marshaller: UniversalMarshaller<TextDomain> = FrameworkMarshallers.enum<TextDomain>()

        override val _type: KClass<TextDomain> = TextDomain::class

        override val id: RdId get() = RdId(17883414225670340)

        override fun read(ctx: SerializationCtx, buffer: AbstractBuffer): TextDomain = marshaller.read(ctx, buffer)
        override fun write(ctx: SerializationCtx, buffer: AbstractBuffer, value: TextDomain) = marshaller.write(ctx, buffer, value)
    }
}
