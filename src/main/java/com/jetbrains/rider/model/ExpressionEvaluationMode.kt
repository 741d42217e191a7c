/*
 * Lists the two evaluation modes and lets them cross the rd protocol as enum values through the
 * companion marshaller.
 */
package com.jetbrains.rider.model

import com.jetbrains.rd.framework.AbstractBuffer
import com.jetbrains.rd.framework.IMarshaller
import com.jetbrains.rd.framework.RdId
import com.jetbrains.rd.framework.SerializationCtx
import com.jetbrains.rd.framework.readEnum
import com.jetbrains.rd.framework.writeEnum
import kotlin.reflect.KClass


/**
 * Side effects an evaluation in the debugger may have: calls of unknown code, property getters.
 */
enum class ExpressionEvaluationMode {
    /**
     * readEnum and writeEnum go by each constant's position, so both sides need the same constants
     * in the same order.
     */
    UnknownSideEffects,
    Properties;

    companion object : IMarshaller<ExpressionEvaluationMode> {
        override val _type: KClass<ExpressionEvaluationMode> = ExpressionEvaluationMode::class
        override val id: RdId get() = RdId(-3866286283926460433)

        override fun read(ctx: SerializationCtx, buffer: AbstractBuffer): ExpressionEvaluationMode = buffer.readEnum()

        override fun write(ctx: SerializationCtx, buffer: AbstractBuffer, value: ExpressionEvaluationMode) = buffer.writeEnum(value)
    }
}
