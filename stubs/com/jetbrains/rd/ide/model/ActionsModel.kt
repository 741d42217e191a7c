// Stand-in for the host's protocol model of actions shared with the backend: whether the backend has something
// to close on Escape, and the copy/cut requests the front end hands it.
package com.jetbrains.rd.ide.model

import com.jetbrains.rd.framework.FrameworkMarshallers
import com.jetbrains.rd.framework.IMarshaller
import com.jetbrains.rd.framework.IProtocol
import com.jetbrains.rd.framework.ISerializers
import com.jetbrains.rd.framework.base.ISerializersOwner
import com.jetbrains.rd.framework.base.RdExtBase
import com.jetbrains.rd.framework.impl.RdOptionalProperty
import com.jetbrains.rd.framework.impl.RdSignal
import com.jetbrains.rd.framework.readList
import com.jetbrains.rd.framework.writeList
import com.jetbrains.rd.util.reactive.IOptProperty
import com.jetbrains.rd.util.reactive.ISignal

/** A copy or cut the backend performs, with the action's context. */
data class ClipboardHandlerRequest(val actionId: String, val dataContext: List<RdDataContextEntry>) {
  companion object : IMarshaller<ClipboardHandlerRequest> by FrameworkMarshallers.create(ClipboardHandlerRequest::class,
    { b -> ClipboardHandlerRequest(b.readString(), b.readList { RdDataContextEntry(b.readString(), if (b.readBoolean()) b.readString() else null) }) },
    { b, v -> b.writeString(v.actionId); b.writeList(v.dataContext) { b.writeString(it.key); b.writeBoolean(it.value != null); it.value?.let { s -> b.writeString(s) } } })
}

class ActionsModel private constructor(
  private val _escapeAvailability: RdOptionalProperty<Boolean>,
  private val _copyOrCutHandler: RdSignal<ClipboardHandlerRequest>
) : RdExtBase() {
  companion object : ISerializersOwner {
    override fun registerSerializersCore(serializers: ISerializers) {
      serializers.register(ClipboardHandlerRequest)
    }

    const val serializationHash = 5208430719335236417L
  }

  override val serializersOwner: ISerializersOwner get() = ActionsModel
  override val serializationHash: Long get() = ActionsModel.serializationHash

  /** True while the backend has something Escape closes. */
  val escapeAvailability: IOptProperty<Boolean> get() = _escapeAvailability
  val copyOrCutHandler: ISignal<ClipboardHandlerRequest> get() = _copyOrCutHandler

  init {
    bindableChildren.add("escapeAvailability" to _escapeAvailability)
    bindableChildren.add("copyOrCutHandler" to _copyOrCutHandler)
  }

  internal constructor() : this(RdOptionalProperty(FrameworkMarshallers.Bool), RdSignal(ClipboardHandlerRequest))

  override fun deepClone() = ActionsModel()
}

val IProtocol.actionsModel: ActionsModel
  get() = getOrCreateExtension(ActionsModel::class) { ActionsModel() }
