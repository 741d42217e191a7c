package com.jetbrains.rider.rdct.model

import com.jetbrains.rd.framework.ISerializers
import com.jetbrains.rd.framework.base.ISerializersOwner
import com.jetbrains.rd.framework.base.RdExtBase

/** The backend's manager of remote-development clients; the front end uses none of its members yet, only its kind. */
class RiderRdctClientManagerModel : RdExtBase() {
  companion object : ISerializersOwner {
    override fun registerSerializersCore(serializers: ISerializers) {}
  }

  override val serializersOwner: ISerializersOwner get() = RiderRdctClientManagerModel
  override val serializationHash: Long get() = -8870522160983717383L
  override fun deepClone() = RiderRdctClientManagerModel()
}
