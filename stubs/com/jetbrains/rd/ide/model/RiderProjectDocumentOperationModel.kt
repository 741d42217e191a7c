// Stand-in for the host's protocol model of a solution's document operations: readiness, the open typing session, transactions,
// saves, reloads and recoveries the backend asks for.
package com.jetbrains.rd.ide.model

import com.jetbrains.rd.framework.AbstractBuffer
import com.jetbrains.rd.framework.ISerializer
import com.jetbrains.rd.framework.base.RdBindableBase
import com.jetbrains.rd.framework.base.withId
import com.jetbrains.rd.framework.impl.RdSignal
import com.jetbrains.rd.util.reactive.ISignal
import com.jetbrains.rd.util.string.IPrintable
import com.jetbrains.rd.util.string.PrettyPrinter
import com.jetbrains.rd.framework.ISerializers
import com.jetbrains.rd.framework.FrameworkMarshallers
import com.jetbrains.rd.framework.RdId
import com.jetbrains.rd.framework.SerializationCtx
import com.jetbrains.rd.framework.base.ISerializersOwner
import com.jetbrains.rd.framework.base.RdExtBase
import com.jetbrains.rd.framework.impl.RdProperty
import com.jetbrains.rd.framework.impl.RdCall
import com.jetbrains.rd.framework.nullable
import com.jetbrains.rd.framework.list
import com.jetbrains.rd.framework.readList
import com.jetbrains.rd.framework.writeList
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.reactive.IProperty

/** Something typed in a typing session, numbered by [operationId]. */
abstract class Operation(val operationId: Int) : IPrintable {
  override fun print(printer: PrettyPrinter) = printer.print(toString())
}

/** A typed character; a completion terminator ends the lookup it is typed into. */
class TypedKey(val char: Char, val isCompletionTerminator: Boolean, val timestamp: Long, operationId: Int) : Operation(operationId) {
  override fun toString() = "TypedKey('$char', terminator=$isCompletionTerminator, #$operationId)"
}

/** An editor action run in a typing session: the backend's id of it and the action's context. */
class TypedAction(val actionId: String, val dataContext: List<RdDataContextEntry>, operationId: Int) : Operation(operationId) {
  override fun toString() = "TypedAction($actionId, #$operationId)"
}

// a typed key or an editor action, told apart by a leading flag
private fun writeOperation(ctx: SerializationCtx, buffer: AbstractBuffer, value: Operation) {
  buffer.writeBoolean(value is TypedKey)
  when (value) {
    is TypedKey -> {
      buffer.writeInt(value.char.code)
      buffer.writeBoolean(value.isCompletionTerminator)
      buffer.writeLong(value.timestamp)
    }
    is TypedAction -> {
      buffer.writeString(value.actionId)
      buffer.writeList(value.dataContext) { RdDataContextEntry.write(ctx, buffer, it) }
    }
    else -> error("Only typed keys and actions go in this model: $value")
  }
  buffer.writeInt(value.operationId)
}

private val operationSerializer: ISerializer<Operation> = object : ISerializer<Operation> {
  override fun read(ctx: SerializationCtx, buffer: AbstractBuffer): Operation =
    if (buffer.readBoolean()) TypedKey(buffer.readInt().toChar(), buffer.readBoolean(), buffer.readLong(), buffer.readInt())
    else TypedAction(buffer.readString(), buffer.readList { RdDataContextEntry.read(ctx, buffer) }, buffer.readInt())
  override fun write(ctx: SerializationCtx, buffer: AbstractBuffer, value: Operation) = writeOperation(ctx, buffer, value)
}

/**
 * A typing session of the front end in the editor [textControlId]: the operations typed ([execute]), the
 * backend's answers ([ack] with the last operation's id, [close] on its error) and the front end's
 * [rollback]. It goes as its id, the editor and the session number.
 */
class TypingSessionState private constructor(
  val textControlId: TextControlId,
  val id: Int,
  private val _execute: RdSignal<Operation>,
  private val _executeReadonlyTypeAssist: RdSignal<TypedKey>,
  private val _ack: RdSignal<Int>,
  private val _close: RdSignal<Unit>,
  private val _rollback: RdSignal<Unit>
) : RdBindableBase() {
  constructor(textControlId: TextControlId, id: Int) : this(
    textControlId, id, RdSignal(operationSerializer), RdSignal(object : ISerializer<TypedKey> {
      override fun read(ctx: SerializationCtx, buffer: AbstractBuffer) = operationSerializer.read(ctx, buffer) as TypedKey
      override fun write(ctx: SerializationCtx, buffer: AbstractBuffer, value: TypedKey) = writeOperation(ctx, buffer, value)
    }), RdSignal(FrameworkMarshallers.Int), RdSignal(FrameworkMarshallers.Void), RdSignal(FrameworkMarshallers.Void)
  )

  val execute: ISignal<Operation> get() = _execute
  val executeReadonlyTypeAssist: ISignal<TypedKey> get() = _executeReadonlyTypeAssist
  val ack: ISignal<Int> get() = _ack
  val close: ISignal<Unit> get() = _close
  val rollback: ISignal<Unit> get() = _rollback

  init {
    bindableChildren.add("execute" to _execute)
    bindableChildren.add("executeReadonlyTypeAssist" to _executeReadonlyTypeAssist)
    bindableChildren.add("ack" to _ack)
    bindableChildren.add("close" to _close)
    bindableChildren.add("rollback" to _rollback)
  }

  override fun deepClone() = TypingSessionState(textControlId, id)

  companion object : ISerializer<TypingSessionState> {
    override fun read(ctx: SerializationCtx, buffer: AbstractBuffer): TypingSessionState {
      val rdid = RdId.read(buffer)
      return TypingSessionState(TextControlId.read(ctx, buffer), buffer.readInt()).withId(rdid)
    }

    override fun write(ctx: SerializationCtx, buffer: AbstractBuffer, value: TypingSessionState) {
      value.rdid.write(buffer)
      TextControlId.write(ctx, buffer, value.textControlId)
      buffer.writeInt(value.id)
    }
  }
}

class RiderProjectDocumentOperationModel private constructor(
  private val _isReady: RdProperty<Boolean>,
  private val _typingSession: RdProperty<TypingSessionState?>,
  private val _committingTransaction: RdProperty<String?>
) : RdExtBase() {
  companion object : ISerializersOwner {
    override fun registerSerializersCore(serializers: ISerializers) {}

    fun create(lifetime: Lifetime, solution: Solution): RiderProjectDocumentOperationModel = RiderProjectDocumentOperationModel()

    const val serializationHash = 4417702538812365106L
  }

  override val serializersOwner: ISerializersOwner get() = RiderProjectDocumentOperationModel
  override val serializationHash: Long get() = RiderProjectDocumentOperationModel.serializationHash

  /** Set by the backend once it handles the solution's documents. */
  val isReady: IProperty<Boolean> get() = _isReady
  /** The front end's open typing session, null when none is. */
  val typingSession: IProperty<TypingSessionState?> get() = _typingSession
  /** The name of the transaction the backend commits now, null between transactions. */
  val committingTransaction: IProperty<String?> get() = _committingTransaction

  private val _dumpBackendTextControls = RdCall(FrameworkMarshallers.Bool, FrameworkMarshallers.String)
  /** The backend's text controls as text; the argument asks for exact paths. */
  val dumpBackendTextControls: RdCall<Boolean, String> get() = _dumpBackendTextControls

  init {
    bindableChildren.add("dumpBackendTextControls" to _dumpBackendTextControls)
    bindableChildren.add("isReady" to _isReady)
    bindableChildren.add("typingSession" to _typingSession)
    bindableChildren.add("committingTransaction" to _committingTransaction)
  }

  constructor() : this(
    RdProperty(false, FrameworkMarshallers.Bool),
    RdProperty<TypingSessionState?>(null, nullable(TypingSessionState)),
    RdProperty<String?>(null, nullable(FrameworkMarshallers.String))
  )

  override fun deepClone() = RiderProjectDocumentOperationModel()

  private val _doNotStripFiles = com.jetbrains.rd.framework.impl.RdList(FrameworkMarshallers.String)
  private val _needRecover = RdSignal(com.jetbrains.rd.framework.AbstractPolymorphic(RdDocumentId))
  private val _afterDocumentInEditorSaved = RdSignal(FrameworkMarshallers.String)
  private val _saveAll = RdCall(FrameworkMarshallers.Bool, FrameworkMarshallers.Bool)
  private val _saveAllEditorsAfterBackendSync = RdCall(FrameworkMarshallers.Bool, FrameworkMarshallers.Bool)
  private val _reloadFileAfterBackendChange = RdCall(FrameworkMarshallers.String, FrameworkMarshallers.Bool)
  private val _saveFileAfterBackendSync = RdCall(FrameworkMarshallers.String, FrameworkMarshallers.Bool)
  private val _saveFiles = RdCall(com.jetbrains.rd.framework.FrameworkMarshallers.String.list(), FrameworkMarshallers.Bool)

  /** Paths whose trailing spaces are kept when saved, while listed. */
  val doNotStripFiles: com.jetbrains.rd.util.reactive.IMutableViewableList<String> get() = _doNotStripFiles
  /** A document whose editors' synchronization is to be recovered. */
  val needRecover: ISignal<RdDocumentId> get() = _needRecover
  /** The path of a document saved in an editor. */
  val afterDocumentInEditorSaved: ISignal<String> get() = _afterDocumentInEditorSaved
  val saveAll: RdCall<Boolean, Boolean> get() = _saveAll
  val saveAllEditorsAfterBackendSync: RdCall<Boolean, Boolean> get() = _saveAllEditorsAfterBackendSync
  val reloadFileAfterBackendChange: RdCall<String, Boolean> get() = _reloadFileAfterBackendChange
  val saveFileAfterBackendSync: RdCall<String, Boolean> get() = _saveFileAfterBackendSync
  val saveFiles: RdCall<List<String>, Boolean> get() = _saveFiles

  init {
    bindableChildren.add("doNotStripFiles" to _doNotStripFiles)
    bindableChildren.add("needRecover" to _needRecover)
    bindableChildren.add("afterDocumentInEditorSaved" to _afterDocumentInEditorSaved)
    bindableChildren.add("saveAll" to _saveAll)
    bindableChildren.add("saveAllEditorsAfterBackendSync" to _saveAllEditorsAfterBackendSync)
    bindableChildren.add("reloadFileAfterBackendChange" to _reloadFileAfterBackendChange)
    bindableChildren.add("saveFileAfterBackendSync" to _saveFileAfterBackendSync)
    bindableChildren.add("saveFiles" to _saveFiles)
  }
}

val Solution.riderProjectDocumentOperationModel: RiderProjectDocumentOperationModel
  get() = getOrCreateExtension(RiderProjectDocumentOperationModel::class) { RiderProjectDocumentOperationModel() }

@JvmName("riderProjectDocumentOperationModelOf")
fun Solution.getRiderProjectDocumentOperationModel(): RiderProjectDocumentOperationModel = riderProjectDocumentOperationModel
