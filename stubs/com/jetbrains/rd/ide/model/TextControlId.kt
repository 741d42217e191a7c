// Stand-in for the host's protocol model naming an editor: its document, its tab and where it is shown.
package com.jetbrains.rd.ide.model

import com.jetbrains.rd.framework.AbstractBuffer
import com.jetbrains.rd.framework.AbstractPolymorphic
import com.jetbrains.rd.framework.IAbstractDeclaration
import com.jetbrains.rd.framework.IMarshaller
import com.jetbrains.rd.framework.RdId
import com.jetbrains.rd.framework.SerializationCtx
import com.jetbrains.rd.framework.readEnum
import com.jetbrains.rd.framework.readNullable
import com.jetbrains.rd.framework.writeNullable
import com.jetbrains.rd.framework.writeEnum
import com.jetbrains.rd.util.string.IPrintable
import kotlin.reflect.KClass

/** Names a document on both sides; the kinds of id are the editor models' own. */
abstract class RdDocumentId : IPrintable {
  /** The kinds this side has registered are read by their own marshallers; another kind is an error here. */
  companion object : IAbstractDeclaration<RdDocumentId> {
    override fun readUnknownInstance(ctx: SerializationCtx, buffer: AbstractBuffer, unknownId: RdId, size: Int): RdDocumentId =
      throw IllegalStateException("Unknown document id type $unknownId")
  }
}

enum class TextControlLocation { EditorTab }

/** [clientId] names the client whose editor this is (the value of its ClientId). */
data class TextControlId(val documentId: RdDocumentId, val tabIndex: Int, val kind: TextControlLocation, val projectId: RdProjectId? = null, val clientId: String = "Host") : IPrintable {
  companion object : IMarshaller<TextControlId> {
    private val documentIdSerializer = AbstractPolymorphic(RdDocumentId)
    override val _type: KClass<TextControlId> = TextControlId::class
    override val id: RdId get() = RdId.Null.mix("TextControlId")

    override fun read(ctx: SerializationCtx, buffer: AbstractBuffer) =
      TextControlId(documentIdSerializer.read(ctx, buffer), buffer.readInt(), buffer.readEnum<TextControlLocation>(),
                    buffer.readNullable { RdProjectId.read(ctx, buffer) }, buffer.readString())

    override fun write(ctx: SerializationCtx, buffer: AbstractBuffer, value: TextControlId) {
      documentIdSerializer.write(ctx, buffer, value.documentId)
      buffer.writeInt(value.tabIndex)
      buffer.writeEnum(value.kind)
      buffer.writeNullable(value.projectId) { RdProjectId.write(ctx, buffer, it) }
      buffer.writeString(value.clientId)
    }
  }
}
