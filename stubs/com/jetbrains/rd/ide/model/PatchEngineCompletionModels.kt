// Stand-in for the host's protocol models of completion under the patch engine: the completion session of a text
// control, the items it delivers (light ones first, full ones after), and what the front end asks for.
package com.jetbrains.rd.ide.model

import com.jetbrains.rd.framework.AbstractBuffer
import com.jetbrains.rd.framework.FrameworkMarshallers
import com.jetbrains.rd.framework.IMarshaller
import com.jetbrains.rd.framework.ISerializer
import com.jetbrains.rd.framework.ISerializers
import com.jetbrains.rd.framework.RdId
import com.jetbrains.rd.framework.SerializationCtx
import com.jetbrains.rd.framework.base.ISerializersOwner
import com.jetbrains.rd.framework.base.RdBindableBase
import com.jetbrains.rd.framework.base.RdExtBase
import com.jetbrains.rd.framework.base.withId
import com.jetbrains.rd.framework.IRdCall
import com.jetbrains.rd.framework.impl.RdCall
import com.jetbrains.rd.framework.impl.RdOptionalProperty
import com.jetbrains.rd.framework.impl.RdSignal
import com.jetbrains.rd.framework.readList
import com.jetbrains.rd.framework.readNullable
import com.jetbrains.rd.framework.writeList
import com.jetbrains.rd.framework.writeNullable
import com.jetbrains.rd.util.reactive.IOptProperty
import com.jetbrains.rd.util.reactive.ISignal

/** Light items are cheap to compute and come first; full ones follow. */
enum class RdEvaluationMode { Light, Full;
  companion object { val marshaller = FrameworkMarshallers.enum<RdEvaluationMode>() }
}

enum class CompletionSessionKind { Synchronous, CustomHost;
  companion object { val marshaller = FrameworkMarshallers.enum<CompletionSessionKind>() }
}

data class CompletionSessionId(val id: Int, val kind: CompletionSessionKind)

/** Items of one evaluation pass, with the focus the lookup should take. */
data class CompletionItemsData(val items: List<CompletionItem>, val lookupFocus: FocusBehaviour?, val isBackendInvolved: Boolean) {
  companion object : IMarshaller<CompletionItemsData> by FrameworkMarshallers.create(CompletionItemsData::class,
    { b -> CompletionItemsData(b.readList { CompletionItem.read(plainCtx, b) }, b.readNullable { FocusBehaviour.values()[b.readInt()] }, b.readBoolean()) },
    { b, v -> b.writeList(v.items) { CompletionItem.write(plainCtx, b, it) }; b.writeNullable(v.lookupFocus) { b.writeInt(it.ordinal) }; b.writeBoolean(v.isBackendInvolved) })
}

/** The context of plain values, which need no registered types. */
private val plainCtx = SerializationCtx(com.jetbrains.rd.framework.Serializers())

/** A better presentation of the item [id], worked out by the backend after the items were sent. */
data class AdvancedItemPresentation(val id: Int, val displayName: CompletionPresentationModel?, val returnType: String?)

private fun readPresentationOf(b: AbstractBuffer) = AdvancedItemPresentation(b.readInt(),
  b.readNullable { CompletionPresentationModel.read(plainCtx, b) }, b.readNullable { b.readString() })

private fun writePresentationOf(b: AbstractBuffer, v: AdvancedItemPresentation) {
  b.writeInt(v.id); b.writeNullable(v.displayName) { CompletionPresentationModel.write(plainCtx, b, it) }; b.writeNullable(v.returnType) { b.writeString(it) }
}

private val idsSerializer = object : ISerializer<List<Int>> {
  override fun read(ctx: SerializationCtx, buffer: AbstractBuffer) = buffer.readList { buffer.readInt() }
  override fun write(ctx: SerializationCtx, buffer: AbstractBuffer, value: List<Int>) = buffer.writeList(value) { buffer.writeInt(it) }
}

private val presentationsSerializer = object : ISerializer<List<AdvancedItemPresentation?>> {
  override fun read(ctx: SerializationCtx, buffer: AbstractBuffer) = buffer.readList { buffer.readNullable { readPresentationOf(buffer) } }
  override fun write(ctx: SerializationCtx, buffer: AbstractBuffer, value: List<AdvancedItemPresentation?>) =
    buffer.writeList(value) { buffer.writeNullable(it) { p -> writePresentationOf(buffer, p) } }
}

/** A completion session the backend runs for a text control: it delivers light and full items and tells which lookup they are for. */
class CompletionSession private constructor(
  val sessionId: CompletionSessionId,
  private val _lightCompletionItems: RdSignal<CompletionItemsData>,
  private val _fullCompletionItems: RdSignal<CompletionItemsData>,
  private val _sameContext: RdSignal<Int>,
  private val _updatePresentation: RdCall<List<Int>, List<AdvancedItemPresentation?>>
) : RdBindableBase() {
  constructor(sessionId: CompletionSessionId) :
    this(sessionId, RdSignal(CompletionItemsData), RdSignal(CompletionItemsData), RdSignal(FrameworkMarshallers.Int), RdCall(idsSerializer, presentationsSerializer))

  /** Asks the better presentations of the items with these ids, one answer per id in the same order. */
  val updatePresentation: IRdCall<List<Int>, List<AdvancedItemPresentation?>> get() = _updatePresentation

  val lightCompletionItems: ISignal<CompletionItemsData> get() = _lightCompletionItems
  val fullCompletionItems: ISignal<CompletionItemsData> get() = _fullCompletionItems
  /** The id of the lookup session the items are for. */
  val sameContext: ISignal<Int> get() = _sameContext

  init {
    bindableChildren.add("lightCompletionItems" to _lightCompletionItems)
    bindableChildren.add("fullCompletionItems" to _fullCompletionItems)
    bindableChildren.add("sameContext" to _sameContext)
    bindableChildren.add("updatePresentation" to _updatePresentation)
  }

  override fun deepClone() = CompletionSession(sessionId)

  companion object : ISerializer<CompletionSession> {
    override fun read(ctx: SerializationCtx, buffer: AbstractBuffer): CompletionSession {
      val id = RdId.read(buffer)
      return CompletionSession(CompletionSessionId(buffer.readInt(), CompletionSessionKind.values()[buffer.readInt()])).withId(id)
    }

    override fun write(ctx: SerializationCtx, buffer: AbstractBuffer, value: CompletionSession) {
      value.rdid.write(buffer)
      buffer.writeInt(value.sessionId.id)
      buffer.writeInt(value.sessionId.kind.ordinal)
    }
  }
}

/** The patch-engine completion part of a text control's model: its completion session, null when none runs. */
class RiderPatchEngineCompletionModel private constructor(private val _completionSession: RdOptionalProperty<CompletionSession>) : RdExtBase() {
  companion object : ISerializersOwner {
    override fun registerSerializersCore(serializers: ISerializers) {}
  }

  override val serializersOwner: ISerializersOwner get() = RiderPatchEngineCompletionModel
  override val serializationHash: Long get() = -2436120971390520915L

  val completionSession: IOptProperty<CompletionSession> get() = _completionSession

  init {
    bindableChildren.add("completionSession" to _completionSession)
  }

  constructor() : this(RdOptionalProperty(CompletionSession))

  override fun deepClone() = RiderPatchEngineCompletionModel()
}

val TextControlModel.riderPatchEngineCompletionModel: RiderPatchEngineCompletionModel
  get() = getOrCreateExtension(RiderPatchEngineCompletionModel::class) { RiderPatchEngineCompletionModel() }

@JvmName("riderPatchEngineCompletionModelOf")
fun TextControlModel.getRiderPatchEngineCompletionModel(): RiderPatchEngineCompletionModel = riderPatchEngineCompletionModel

/** What the front end asks the backend to complete at [offset]. */
data class CompletionPatchEngineParameters(
  val offset: Int,
  val mode: CompletionMode,
  val evaluationMode: RdEvaluationMode,
  val isAutoPopup: Boolean,
  val isSelectionDisjoint: Boolean,
  val customPrefix: String?,
  val customHost: String?
)

/** How the front end starts a completion session: its mode, and the prefix and host a custom session uses. */
data class CompletionTriggerParameters(
  val mode: CompletionMode,
  val isAutoPopup: Boolean,
  val isMultiCaret: Boolean,
  val customPrefix: String?,
  val customHost: String?
)

/** The item chosen from the lookup and the character that chose it. */
data class ItemCompletionData(val completionItem: CompletionItem, val completionChar: Char)

/** A range of the document a caret's prefix takes. */
data class RdPrefixRange(val startOffset: Int, val endOffset: Int)
