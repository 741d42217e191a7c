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
import com.jetbrains.rd.framework.impl.RdMap
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.reactive.IMutableViewableMap

/** The model of one document, bound under [DocumentsOperationModel.documents] while it is there; it goes as its id. */
open class RdDocumentModel : RdBindableBase() {
  override fun deepClone() = RdDocumentModel()

  companion object : ISerializer<RdDocumentModel> {
    override fun read(ctx: SerializationCtx, buffer: AbstractBuffer) = RdDocumentModel().withId(RdId.read(buffer))
    override fun write(ctx: SerializationCtx, buffer: AbstractBuffer, value: RdDocumentModel) = value.rdid.write(buffer)
  }
}

class DocumentsOperationModel private constructor(private val _documents: RdMap<RdDocumentId, RdDocumentModel>) : RdExtBase() {
  companion object : ISerializersOwner {
    override fun registerSerializersCore(serializers: ISerializers) {}

    fun create(lifetime: Lifetime, protocol: IProtocol): DocumentsOperationModel = DocumentsOperationModel()

    const val serializationHash = -2380741187664125338L
  }

  override val serializersOwner: ISerializersOwner get() = DocumentsOperationModel
  override val serializationHash: Long get() = DocumentsOperationModel.serializationHash

  val documents: IMutableViewableMap<RdDocumentId, RdDocumentModel> get() = _documents

  init {
    bindableChildren.add("documents" to _documents)
  }

  private constructor() : this(RdMap(AbstractPolymorphic(RdDocumentId), RdDocumentModel))

  override fun deepClone() = DocumentsOperationModel(_documents.deepClone())
}

val IProtocol.documentsOperationModel: DocumentsOperationModel
  get() = getOrCreateExtension(DocumentsOperationModel::class) { DocumentsOperationModel.create(lifetime, this) }
