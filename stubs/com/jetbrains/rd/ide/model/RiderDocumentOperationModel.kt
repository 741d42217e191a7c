// Stand-in for the host's protocol model of document operations of a client: the documents whose editors are being released.
package com.jetbrains.rd.ide.model

import com.jetbrains.rd.framework.AbstractPolymorphic
import com.jetbrains.rd.framework.IProtocol
import com.jetbrains.rd.framework.ISerializers
import com.jetbrains.rd.framework.base.ISerializersOwner
import com.jetbrains.rd.framework.base.RdExtBase
import com.jetbrains.rd.framework.impl.RdSet
import com.jetbrains.rd.util.reactive.IMutableViewableSet

class RiderDocumentOperationModel private constructor(private val _releasingEditors: RdSet<RdDocumentId>) : RdExtBase() {
  companion object : ISerializersOwner {
    override fun registerSerializersCore(serializers: ISerializers) {}

    const val serializationHash = 2217534410911093715L
  }

  override val serializersOwner: ISerializersOwner get() = RiderDocumentOperationModel
  override val serializationHash: Long get() = RiderDocumentOperationModel.serializationHash

  /** The documents whose last editor is being released and saved. */
  val releasingEditors: IMutableViewableSet<RdDocumentId> get() = _releasingEditors

  init {
    bindableChildren.add("releasingEditors" to _releasingEditors)
  }

  constructor() : this(RdSet(AbstractPolymorphic(RdDocumentId)))

  override fun deepClone() = RiderDocumentOperationModel()
}

val IProtocol.riderDocumentOperationModel: RiderDocumentOperationModel
  get() = getOrCreateExtension(RiderDocumentOperationModel::class) { RiderDocumentOperationModel() }
