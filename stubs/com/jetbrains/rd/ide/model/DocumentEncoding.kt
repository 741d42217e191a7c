// Stand-in for the host's protocol model of a document's text encoding.
package com.jetbrains.rd.ide.model

import com.jetbrains.rd.framework.AbstractBuffer
import com.jetbrains.rd.framework.IMarshaller
import com.jetbrains.rd.framework.RdId
import com.jetbrains.rd.framework.SerializationCtx
import com.jetbrains.rd.framework.readEnum
import com.jetbrains.rd.framework.writeEnum
import kotlin.reflect.KClass

enum class DocumentEncodingType { ASCII, ISO88591, UTF8, UTF16BE, UTF16LE, UTF32BE, UTF32LE, ByName }

/** An encoding: one of the common ones, or any other by [otherName]; [utf8Bom] tells whether the file starts with a byte order mark. */
data class DocumentEncoding(val type: DocumentEncodingType, val utf8Bom: Boolean, val otherName: String) {
  companion object : IMarshaller<DocumentEncoding> {
    override val _type: KClass<DocumentEncoding> = DocumentEncoding::class
    override val id: RdId get() = RdId.Null.mix("DocumentEncoding")
    override fun read(ctx: SerializationCtx, buffer: AbstractBuffer) =
      DocumentEncoding(buffer.readEnum<DocumentEncodingType>(), buffer.readBoolean(), buffer.readString())
    override fun write(ctx: SerializationCtx, buffer: AbstractBuffer, value: DocumentEncoding) {
      buffer.writeEnum(value.type)
      buffer.writeBoolean(value.utf8Bom)
      buffer.writeString(value.otherName)
    }
  }
}
