package com.jetbrains.rider.model

import com.jetbrains.rd.framework.AbstractBuffer
import com.jetbrains.rd.framework.FrameworkMarshallers
import com.jetbrains.rd.framework.IMarshaller
import com.jetbrains.rd.framework.ISerializers
import com.jetbrains.rd.framework.RdId
import com.jetbrains.rd.framework.SerializationCtx
import com.jetbrains.rd.framework.base.ISerializersOwner
import com.jetbrains.rd.framework.base.RdExtBase
import com.jetbrains.rd.framework.impl.RdCall
import com.jetbrains.rd.framework.impl.RdSignal
import com.jetbrains.rd.framework.list
import com.jetbrains.rd.ide.model.RdPatch
import com.jetbrains.rd.ide.model.RdPatchItemVersion
import com.jetbrains.rd.ide.model.RdRequest
import com.jetbrains.rd.ide.model.RequestResponseModel
import com.jetbrains.rd.ide.model.RequestResponseSerializers
import kotlin.reflect.KClass

/** The front end's versions the backend found different from its own, and the patch that re-sends those items. */
data class FrontendState(val differentVersions: List<RdPatchItemVersion>, val patch: RdPatch) {
  companion object : IMarshaller<FrontendState> {
    override val _type: KClass<FrontendState> = FrontendState::class
    override val id: RdId get() = RdId.Null.mix("FrontendState")
    override fun read(ctx: SerializationCtx, buffer: AbstractBuffer) =
      FrontendState(RequestResponseSerializers.itemVersion.list().read(ctx, buffer), RequestResponseSerializers.patch.read(ctx, buffer))
    override fun write(ctx: SerializationCtx, buffer: AbstractBuffer, value: FrontendState) {
      RequestResponseSerializers.itemVersion.list().write(ctx, buffer, value.differentVersions)
      RequestResponseSerializers.patch.write(ctx, buffer, value.patch)
    }
  }
}

/** A request put in the front end's queue at [submittedAt] (ms since the epoch, UTC). */
data class RequestQueuedOnFrontendArg(val requestId: Long, val submittedAt: Long) {
  companion object : IMarshaller<RequestQueuedOnFrontendArg> {
    override val _type: KClass<RequestQueuedOnFrontendArg> = RequestQueuedOnFrontendArg::class
    override val id: RdId get() = RdId.Null.mix("RequestQueuedOnFrontendArg")
    override fun read(ctx: SerializationCtx, buffer: AbstractBuffer) = RequestQueuedOnFrontendArg(buffer.readLong(), buffer.readLong())
    override fun write(ctx: SerializationCtx, buffer: AbstractBuffer, value: RequestQueuedOnFrontendArg) {
      buffer.writeLong(value.requestId)
      buffer.writeLong(value.submittedAt)
    }
  }
}

/** Asks the backend to answer once it has handled every request sent before this one. */
class RdFlushQueueRequest : RdRequest()

/** The backend's side of checking that both sides have the same document and editor versions, and of setting it right. */
class RiderRequestResponseModelModel private constructor(
  private val _getDifferentBackendVersions: RdCall<List<RdPatchItemVersion>, List<RdPatchItemVersion>>,
  private val _applyFrontendState: RdCall<FrontendState, Boolean>,
  private val _requestQueuedOnFrontend: RdSignal<RequestQueuedOnFrontendArg>
) : RdExtBase() {
  companion object : ISerializersOwner {
    override fun registerSerializersCore(serializers: ISerializers) {
      RequestResponseSerializers.register(serializers)
      serializers.register(FrontendState)
      serializers.register(RequestQueuedOnFrontendArg)
    }
  }

  override val serializersOwner: ISerializersOwner get() = RiderRequestResponseModelModel
  override val serializationHash: Long get() = -6150735310473392881L

  /** The backend's versions of the given items that differ from the front end's (which are given). */
  val getDifferentBackendVersions: RdCall<List<RdPatchItemVersion>, List<RdPatchItemVersion>> get() = _getDifferentBackendVersions
  /** The backend takes the re-sent items as they are on the front end; false when its versions moved meanwhile. */
  val applyFrontendState: RdCall<FrontendState, Boolean> get() = _applyFrontendState
  val requestQueuedOnFrontend: RdSignal<RequestQueuedOnFrontendArg> get() = _requestQueuedOnFrontend

  init {
    bindableChildren.add("getDifferentBackendVersions" to _getDifferentBackendVersions)
    bindableChildren.add("applyFrontendState" to _applyFrontendState)
    bindableChildren.add("requestQueuedOnFrontend" to _requestQueuedOnFrontend)
  }

  constructor() : this(
    RdCall(RequestResponseSerializers.itemVersion.list(), RequestResponseSerializers.itemVersion.list()),
    RdCall(FrontendState, FrameworkMarshallers.Bool),
    RdSignal(RequestQueuedOnFrontendArg)
  )

  override fun deepClone() = RiderRequestResponseModelModel()
}

val RequestResponseModel.riderRequestResponseModelModel: RiderRequestResponseModelModel
  get() = getOrCreateExtension(RiderRequestResponseModelModel::class) { RiderRequestResponseModelModel() }
