/*
 * Marshals the text under edit as a single string, read and written in one step. Its id is derived
 * by mixing the type's name into the null RdId, so both sides agree as long as that name string
 * matches.
 */
package com.jetbrains.rider.model.dialog

import com.jetbrains.rd.framework.AbstractBuffer
import com.jetbrains.rd.framework.IMarshaller
import com.jetbrains.rd.framework.RdId
import com.jetbrains.rd.framework.SerializationCtx
import kotlin.reflect.KClass

/**
 * The text being edited, for the backend to check.
 */
data class EditTextRequestValidationRequest(
    val text: String
) {
    companion object : IMarshaller<EditTextRequestValidationRequest> {
        override val _type: KClass<EditTextRequestValidationRequest> = EditTextRequestValidationRequest::class
        override val id: RdId get() = RdId.Null.mix("EditTextRequestValidationRequest")

        override fun read(ctx: SerializationCtx, buffer: AbstractBuffer) = EditTextRequestValidationRequest(buffer.readString())

        override fun write(ctx: SerializationCtx, buffer: AbstractBuffer, value: EditTextRequestValidationRequest) {
            buffer.writeString(value.text)
        }
    }
}
