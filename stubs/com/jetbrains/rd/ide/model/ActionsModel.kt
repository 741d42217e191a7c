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

  val result: IVoidSignal = object : IVoidSignal, ISignal<Unit> by _result {}

  init {
    bindableChildren.add("result" to _result)
  }

  override fun deepClone() = ActionExecuteSyncHandshake()

  private val _backendResult = RdSignal(FrameworkMarshallers.Void)

  /** Fired by the backend once the action's requirements are ready on its side. */
  val backendResult: ISignal<Unit> get() = _backendResult

  init {
    bindableChildren.add("backendResult" to _backendResult)
  }

  companion object : com.jetbrains.rd.framework.ISerializer<ActionExecuteSyncHandshake> {
    override fun read(ctx: com.jetbrains.rd.framework.SerializationCtx, buffer: com.jetbrains.rd.framework.AbstractBuffer) =
      ActionExecuteSyncHandshake().also { it.identify(com.jetbrains.rd.framework.Identities(com.jetbrains.rd.framework.IdKind.Client), com.jetbrains.rd.framework.RdId.read(buffer)) }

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
      return ActionExecuteRequest(dataContext, buffer.readString()).also { it.identify(com.jetbrains.rd.framework.Identities(com.jetbrains.rd.framework.IdKind.Client), id) }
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

  private val _update = com.jetbrains.rd.framework.impl.RdCall(ActionUpdateRequest, com.jetbrains.rd.framework.nullable(FrameworkMarshallers.enum<RdActionUpdateState>()))
  private val _executeAction = RdSignal(ActionExecutionRequest)

  /** The backend's update of an action in a context: whether it is enabled. */
  val update: com.jetbrains.rd.framework.IRdCall<ActionUpdateRequest, RdActionUpdateState?> get() = _update
  /** The backend asks the front end to run one of its own actions while a backend action runs. */
  val executeAction: ISignal<ActionExecutionRequest> get() = _executeAction

  init {
    bindableChildren.add("update" to _update)
    bindableChildren.add("executeAction" to _executeAction)
  }
}

/** The front end asks the backend to update the action [backendActionId] at [place] in [dataContext]. */
data class ActionUpdateRequest(val place: String, val dataContext: List<RdDataContextEntry>, val backendActionId: String, val isSync: Boolean) {
  companion object : IMarshaller<ActionUpdateRequest> by FrameworkMarshallers.create(ActionUpdateRequest::class,
    { b -> ActionUpdateRequest(b.readString(), b.readList { RdDataContextEntry(b.readString(), if (b.readBoolean()) b.readString() else null) }, b.readString(), b.readBoolean()) },
    { b, v -> b.writeString(v.place); b.writeList(v.dataContext) { b.writeString(it.key); b.writeBoolean(it.value != null); it.value?.let { s -> b.writeString(s) } }; b.writeString(v.backendActionId); b.writeBoolean(v.isSync) })
}

enum class RdActionUpdateState { Enabled, Disabled, Invisible }

/** Where the front end's action the backend asks for is to run. */
enum class ActionExecutionStrategy { Frontend, Backend }

/** A front-end action [actionId] the backend asks to run, in the component of [controlId] when the front end has no context component. */
data class ActionExecutionRequest(val actionId: String, val controlId: com.jetbrains.ide.model.uiautomation.ComponentId?, val strategy: ActionExecutionStrategy?) {
  companion object : IMarshaller<ActionExecutionRequest> {
    override val _type = ActionExecutionRequest::class
    override val id: com.jetbrains.rd.framework.RdId get() = com.jetbrains.rd.framework.RdId.Null.mix("ActionExecutionRequest")

    override fun read(ctx: com.jetbrains.rd.framework.SerializationCtx, buffer: com.jetbrains.rd.framework.AbstractBuffer) = ActionExecutionRequest(
      buffer.readString(), ctx.serializers.readPolymorphicNullable(ctx, buffer, com.jetbrains.ide.model.uiautomation.ComponentId),
      buffer.readInt().let { if (it < 0) null else ActionExecutionStrategy.values()[it] })

    override fun write(ctx: com.jetbrains.rd.framework.SerializationCtx, buffer: com.jetbrains.rd.framework.AbstractBuffer, value: ActionExecutionRequest) {
      buffer.writeString(value.actionId)
      ctx.serializers.writePolymorphicNullable(ctx, buffer, value.controlId)
      buffer.writeInt(value.strategy?.ordinal ?: -1)
    }
  }
}

val IProtocol.actionsModel: ActionsModel
  get() = getOrCreateExtension(ActionsModel::class) { ActionsModel() }

/** A signal without a value, fired by its own member. */
interface IVoidSignal : ISignal<Unit> {
  fun fire() = fire(Unit)
}
