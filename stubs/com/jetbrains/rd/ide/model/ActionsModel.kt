// Stand-in for the host's protocol model of actions shared with the backend: whether the backend has something
// to close on Escape, and the copy/cut requests the front end hands it.
package com.jetbrains.rd.ide.model

import com.jetbrains.rd.framework.FrameworkMarshallers
import com.jetbrains.rd.framework.IMarshaller
import com.jetbrains.rd.framework.IProtocol
import com.jetbrains.rd.framework.ISerializers
import com.jetbrains.rd.framework.base.ISerializersOwner
import com.jetbrains.rd.framework.base.RdExtBase
import com.jetbrains.rd.framework.base.withId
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

/** The backend's answer to the front end's request to run an action: the front end fires [result] once it is ready for it. */
class ActionExecuteSyncHandshake private constructor(private val _result: RdSignal<Unit>) : com.jetbrains.rd.framework.base.RdBindableBase() {
  constructor() : this(RdSignal(FrameworkMarshallers.Void))

  val result: ISignal<Unit> get() = _result

  init {
    bindableChildren.add("result" to _result)
  }

  override fun deepClone() = ActionExecuteSyncHandshake()

  companion object : com.jetbrains.rd.framework.ISerializer<ActionExecuteSyncHandshake> {
    override fun read(ctx: com.jetbrains.rd.framework.SerializationCtx, buffer: com.jetbrains.rd.framework.AbstractBuffer) =
      ActionExecuteSyncHandshake().withId(com.jetbrains.rd.framework.RdId.read(buffer))

    override fun write(ctx: com.jetbrains.rd.framework.SerializationCtx, buffer: com.jetbrains.rd.framework.AbstractBuffer, value: ActionExecuteSyncHandshake) =
      value.rdid.write(buffer)
  }
}

/** The front end asks the backend to run the action [backendActionId] in [dataContext]. */
class ActionExecuteRequest private constructor(
  val dataContext: List<RdDataContextEntry>,
  val backendActionId: String,
  private val _handshake: com.jetbrains.rd.framework.impl.RdProperty<ActionExecuteSyncHandshake?>
) : com.jetbrains.rd.framework.base.RdBindableBase() {
  constructor(dataContext: List<RdDataContextEntry>, backendActionId: String) :
    this(dataContext, backendActionId, com.jetbrains.rd.framework.impl.RdProperty(null, com.jetbrains.rd.framework.nullable(ActionExecuteSyncHandshake)))

  /** Set by the backend when it is about to run the action and waits for the front end. */
  val handshake: com.jetbrains.rd.util.reactive.IProperty<ActionExecuteSyncHandshake?> get() = _handshake

  init {
    bindableChildren.add("handshake" to _handshake)
  }

  override fun deepClone() = ActionExecuteRequest(dataContext, backendActionId)

  companion object : com.jetbrains.rd.framework.ISerializer<ActionExecuteRequest> {
    override fun read(ctx: com.jetbrains.rd.framework.SerializationCtx, buffer: com.jetbrains.rd.framework.AbstractBuffer): ActionExecuteRequest {
      val id = com.jetbrains.rd.framework.RdId.read(buffer)
      val dataContext = buffer.readList { RdDataContextEntry.read(ctx, buffer) }
      return ActionExecuteRequest(dataContext, buffer.readString()).withId(id)
    }

    override fun write(ctx: com.jetbrains.rd.framework.SerializationCtx, buffer: com.jetbrains.rd.framework.AbstractBuffer, value: ActionExecuteRequest) {
      value.rdid.write(buffer)
      buffer.writeList(value.dataContext) { RdDataContextEntry.write(ctx, buffer, it) }
      buffer.writeString(value.backendActionId)
    }
  }
}

class ActionsModel private constructor(
  private val _escapeAvailability: RdOptionalProperty<Boolean>,
  private val _copyOrCutHandler: RdSignal<ClipboardHandlerRequest>,
  private val _execute: com.jetbrains.rd.framework.impl.RdProperty<ActionExecuteRequest?> =
    com.jetbrains.rd.framework.impl.RdProperty(null, com.jetbrains.rd.framework.nullable(ActionExecuteRequest))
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

  /** The action the front end asks the backend to run now; a new request replaces the one before. */
  val execute: com.jetbrains.rd.util.reactive.IProperty<ActionExecuteRequest?> get() = _execute

  init {
    bindableChildren.add("escapeAvailability" to _escapeAvailability)
    bindableChildren.add("copyOrCutHandler" to _copyOrCutHandler)
    bindableChildren.add("execute" to _execute)
  }

  internal constructor() : this(RdOptionalProperty(FrameworkMarshallers.Bool), RdSignal(ClipboardHandlerRequest))

  override fun deepClone() = ActionsModel()
}

val IProtocol.actionsModel: ActionsModel
  get() = getOrCreateExtension(ActionsModel::class) { ActionsModel() }
