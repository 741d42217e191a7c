// Stand-in for the host's protocol model of patch-engine requests and their responses, an extension of the documents'
// operation model that products extend further.
package com.jetbrains.rd.ide.model

import com.jetbrains.rd.framework.ISerializers
import com.jetbrains.rd.framework.base.ISerializersOwner
import com.jetbrains.rd.framework.base.RdExtBase

class RequestResponseModel : RdExtBase() {
  companion object : ISerializersOwner {
    override fun registerSerializersCore(serializers: ISerializers) {}

    const val serializationHash = 4121578712201957716L
  }

  override val serializersOwner: ISerializersOwner get() = RequestResponseModel
  override val serializationHash: Long get() = RequestResponseModel.serializationHash

  override fun deepClone() = RequestResponseModel()
}

val DocumentsOperationModel.requestResponseModel: RequestResponseModel
  get() = getOrCreateExtension(RequestResponseModel::class) { RequestResponseModel() }
