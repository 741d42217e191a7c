// Stand-in for the host's protocol model of the documents both sides keep, by document id.
package com.jetbrains.rd.ide.model

import com.jetbrains.rd.framework.AbstractBuffer
import com.jetbrains.rd.framework.AbstractPolymorphic
import com.jetbrains.rd.framework.IProtocol
import com.jetbrains.rd.framework.ISerializer
import com.jetbrains.rd.framework.ISerializers
import com.jetbrains.rd.framework.RdId
import com.jetbrains.rd.framework.SerializationCtx
import com.jetbrains.rd.framework.base.ISerializersOwner
import com.jetbrains.rd.framework.base.RdBindableBase
import com.jetbrains.rd.framework.base.RdExtBase
import com.jetbrains.rd.framework.base.withId
import com.jetbrains.rd.framework.readEnum
import com.jetbrains.rd.framework.writeEnum
import com.jetbrains.rd.framework.impl.RdMap
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.reactive.IMutableViewableMap

/**
 * The model of one document, bound under [DocumentsOperationModel.documents] while it is there; it goes as its id, and a
 * text buffer's as its kind too: the other side reads it as its copy (the slave of the writer's master buffer).
 */
open class RdDocumentModel : RdBindableBase() {
  override fun deepClone() = RdDocumentModel()

  companion object : ISerializer<RdDocumentModel> {
    override fun read(ctx: SerializationCtx, buffer: AbstractBuffer): RdDocumentModel {
      val id = RdId.read(buffer)
      val model = if (buffer.readBoolean()) RiderTextBufferDocumentModel(emptyList(), buffer.readEnum<CreationSide>(), !buffer.readBoolean(), buffer.readInt())
                  else RdDocumentModel()
      return model.withId(id)
    }

    override fun write(ctx: SerializationCtx, buffer: AbstractBuffer, value: RdDocumentModel) {
      value.rdid.write(buffer)
      buffer.writeBoolean(value is RdTextBufferDocumentModel)
      if (value is RdTextBufferDocumentModel) {
        buffer.writeEnum(value.creationSide)
        buffer.writeBoolean(value.text.isMaster)
        buffer.writeInt(value.uniqueId)
      }
    }
  }
}

/** A text control model goes as its id, side and kind; the other side reads a model of the same kind. */
private object TextControlModelSerializer : ISerializer<TextControlModel> {
  override fun read(ctx: SerializationCtx, buffer: AbstractBuffer): TextControlModel {
    val id = RdId.read(buffer)
    val side = buffer.readEnum<CreationSide>()
    val model = if (buffer.readBoolean()) PatchEngineTextControlModel(null, side, emptyArray()) else RiderTextControlModel(null, side, emptyArray())
    return model.withId(id)
  }

  override fun write(ctx: SerializationCtx, buffer: AbstractBuffer, value: TextControlModel) {
    value.rdid.write(buffer)
    buffer.writeEnum(value.creationSide)
    buffer.writeBoolean(value is PatchEngineTextControlModel)
  }
}

class DocumentsOperationModel private constructor(private val _documents: RdMap<RdDocumentId, RdDocumentModel>) : RdExtBase() {
  companion object : ISerializersOwner {
    override fun registerSerializersCore(serializers: ISerializers) {
      RdMarkupModel.highlighterMarshallers.forEach(serializers::register)
      com.jetbrains.ide.model.popups.PopupInteractionModel.register(serializers)
    }

    fun create(lifetime: Lifetime, protocol: IProtocol): DocumentsOperationModel = DocumentsOperationModel()

    const val serializationHash = -2380741187664125338L
  }

  override val serializersOwner: ISerializersOwner get() = DocumentsOperationModel
  override val serializationHash: Long get() = DocumentsOperationModel.serializationHash

  val documents: IMutableViewableMap<RdDocumentId, RdDocumentModel> get() = _documents

  private val _textControls = RdMap(TextControlId, TextControlModelSerializer)
  /** The editors the front end shows the documents in, by id, while they are bound. */
  val textControls: IMutableViewableMap<TextControlId, TextControlModel> get() = _textControls

  private val _markups = RdMap(AbstractPolymorphic(RdDocumentId), RdMarkupModel)
  /** The backend's markup of the documents, by id. */
  val markups: IMutableViewableMap<RdDocumentId, RdMarkupModel> get() = _markups

  init {
    bindableChildren.add("documents" to _documents)
    bindableChildren.add("textControls" to _textControls)
    bindableChildren.add("markups" to _markups)
  }

  private constructor() : this(RdMap(AbstractPolymorphic(RdDocumentId), RdDocumentModel))

  override fun deepClone() = DocumentsOperationModel(_documents.deepClone())
}

val IProtocol.documentsOperationModel: DocumentsOperationModel
  get() = getOrCreateExtension(DocumentsOperationModel::class) { DocumentsOperationModel.create(lifetime, this) }
