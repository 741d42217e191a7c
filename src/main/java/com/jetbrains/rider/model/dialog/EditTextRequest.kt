package com.jetbrains.rider.model.dialog

import com.jetbrains.rd.framework.AbstractBuffer
import com.jetbrains.rd.framework.IMarshaller
import com.jetbrains.rd.framework.RdId
import com.jetbrains.rd.framework.SerializationCtx
import kotlin.reflect.KClass

/**
 * A one-line text the backend asks the user to edit: the dialog's title, the field's label and the text
 * to start from.
 */
data class EditTextRequest(
    val title: String,
    val label: String,
    val initialValue: String
) {
    companion object : IMarshaller<EditTextRequest> {
        override val _type: KClass<EditTextRequest> = EditTextRequest::class
        override val id: RdId get() = RdId.Null.mix("EditTextRequest")

        override fun read(ctx: SerializationCtx, buffer: AbstractBuffer): EditTextRequest =
            EditTextRequest(buffer.readString(), buffer.readString(), buffer.readString())

        override fun write(ctx: SerializationCtx, buffer: AbstractBuffer, value: EditTextRequest) {
            buffer.writeString(value.title)
            buffer.writeString(value.label)
            buffer.writeString(value.initialValue)
        }
    }
}
