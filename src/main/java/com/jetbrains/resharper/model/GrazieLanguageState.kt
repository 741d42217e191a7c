/*
 * Defines the language download states, with a companion that serializes them for the protocol by
 * delegating reads and writes to the framework's enum marshaller. Both sides must list the
 * constants in the same order, because adding or reordering constants changes what each side
 * decodes.
 */
package com.jetbrains.resharper.model

import com.jetbrains.rd.framework.AbstractBuffer
import com.jetbrains.rd.framework.FrameworkMarshallers
import com.jetbrains.rd.framework.IMarshaller
import com.jetbrains.rd.framework.RdId
import com.jetbrains.rd.framework.SerializationCtx
import com.jetbrains.rd.framework.UniversalMarshaller
import kotlin.reflect.KClass

/**
 * Download state of a grammar-checking language, as the settings model keeps it per language. Sent by ordinal.
 */
enum class GrazieLanguageState {
    NOT_AVAILABLE_LOCALLY,
    DOWNLOADING,
    AVAILABLE_LOCALLY;

    companion object : IMarshaller<GrazieLanguageState> {
        val marshaller: UniversalMarshaller<GrazieLanguageState> = FrameworkMarshallers.enum<GrazieLanguageState>()

        override val _type: KClass<GrazieLanguageState> = GrazieLanguageState::class

        /**
         * The identifier is built from a fixed constant on each access, so it stays the same
         * across runs and does not depend on the constants' names.
         */
        override val id: RdId get() = RdId(-3078580919884481946)

        override fun read(ctx: SerializationCtx, buffer: AbstractBuffer): GrazieLanguageState = marshaller.read(ctx, buffer)
        override fun write(ctx: SerializationCtx, buffer: AbstractBuffer, value: GrazieLanguageState) = marshaller.write(ctx, buffer, value)
    }
}
