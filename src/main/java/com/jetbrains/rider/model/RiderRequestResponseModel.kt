package com.jetbrains.rider.model

import com.jetbrains.rd.framework.AbstractBuffer
import com.jetbrains.rd.framework.IMarshaller
import com.jetbrains.rd.framework.ISerializers
import com.jetbrains.rd.framework.RdId
import com.jetbrains.rd.framework.SerializationCtx
import com.jetbrains.rd.framework.base.ISerializersOwner
import com.jetbrains.rd.framework.base.RdExtBase
import com.jetbrains.rd.framework.impl.RdSignal
import com.jetbrains.rd.ide.model.RequestResponseModel
import com.jetbrains.rd.util.reactive.ISignal
import kotlin.reflect.KClass

/** A request the front end queued: its id, and when (milliseconds since the epoch, UTC). */
data class RequestQueuedOnFrontendArg(val requestId: Long, val timestamp: Long) {
  companion object : IMarshaller<RequestQueuedOnFrontendArg> {
    override val _type: KClass<RequestQueuedOnFrontendArg> = RequestQueuedOnFrontendArg::class
    override val id: RdId get() = RdId.Null.mix("RequestQueuedOnFrontendArg")

    override fun read(ctx: SerializationCtx, buffer: AbstractBuffer) = RequestQueuedOnFrontendArg(buffer.readLong(), buffer.readLong())

    override fun write(ctx: SerializationCtx, buffer: AbstractBuffer, value: RequestQueuedOnFrontendArg) {
      buffer.writeLong(value.requestId)
      buffer.writeLong(value.timestamp)
    }
  }
}

/** Tells the backend which requests are still queued on the front end. */
class RiderRequestResponseModel internal constructor(
  private val _requestQueuedOnFrontend: RdSignal<RequestQueuedOnFrontendArg>
) : RdExtBase() {
  constructor() : this(RdSignal(RequestQueuedOnFrontendArg))

  val requestQueuedOnFrontend: ISignal<RequestQueuedOnFrontendArg> get() = _requestQueuedOnFrontend

  init {
    bindableChildren.add("requestQueuedOnFrontend" to _requestQueuedOnFrontend)
  }

  companion object : ISerializersOwner {
    override fun registerSerializersCore(serializers: ISerializers) {}

    const val serializationHash = -6418127450297160521L
  }

  override val serializersOwner: ISerializersOwner get() = RiderRequestResponseModel
  override val serializationHash: Long get() = RiderRequestResponseModel.serializationHash

  override fun deepClone(): RiderRequestResponseModel = RiderRequestResponseModel()
}

val RequestResponseModel.riderRequestResponseModelModel get() = getOrCreateExtension(RiderRequestResponseModel::class) { RiderRequestResponseModel() }
