/*
 * Marshals the validation verdict. write sends a flag telling whether errorMessage is present,
 * then the message only when it is, and read reverses that. A null message therefore crosses as a
 * lone false.
 */
package com.jetbrains.rider.model.dialog

import com.jetbrains.rd.framework.AbstractBuffer
import com.jetbrains.rd.framework.IMarshaller
import com.jetbrains.rd.framework.RdId
import com.jetbrains.rd.framework.SerializationCtx
import kotlin.reflect.KClass

/**
 * The backend's verdict on an edited text: null when it is acceptable, else what is wrong with it.
 */
data class EditTextRequestValidationResponse(
    val errorMessage: String?
) {
    companion object : IMarshaller<EditTextRequestValidationResponse> {
        override val _type: KClass<EditTextRequestValidationResponse> = EditTextRequestValidationResponse::class
        override val id: RdId get() = RdId.Null.mix("EditTextRequestValidationResponse")

        override fun read(ctx: SerializationCtx, buffer: AbstractBuffer) =
            EditTextRequestValidationResponse(if (buffer.readBoolean()) buffer.readString() else null)

        override fun write(ctx: SerializationCtx, buffer: AbstractBuffer, value: EditTextRequestValidationResponse) {
            // For errorMessage "Name is empty" the stream holds true, then that string; for null
            // it holds only false.
            buffer.writeBoolean(value.errorMessage != null)
            value.errorMessage?.let { buffer.writeString(it) }
        }
    }
}
