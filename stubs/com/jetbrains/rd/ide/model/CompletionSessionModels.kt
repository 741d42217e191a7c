// Stand-in for the host's protocol models of typing-session completion: the session the front end opens on a text
// control, the items the backend sends into it, and the calls that complete, re-present and summarise an item.
package com.jetbrains.rd.ide.model

import com.jetbrains.rd.framework.AbstractBuffer
import com.jetbrains.rd.framework.FrameworkMarshallers
import com.jetbrains.rd.framework.IMarshaller
import com.jetbrains.rd.framework.IdKind
import com.jetbrains.rd.framework.Identities
import com.jetbrains.rd.framework.ISerializer
import com.jetbrains.rd.framework.RdId
import com.jetbrains.rd.framework.SerializationCtx
import com.jetbrains.rd.framework.Serializers
import com.jetbrains.rd.framework.base.RdBindableBase
import com.jetbrains.rd.framework.impl.RdCall
import com.jetbrains.rd.framework.impl.RdOptionalProperty
import com.jetbrains.rd.framework.impl.RdProperty
import com.jetbrains.rd.framework.impl.RdSignal
import com.jetbrains.rd.framework.nullable
import com.jetbrains.rd.framework.readList
import com.jetbrains.rd.framework.readNullable
import com.jetbrains.rd.framework.writeList
import com.jetbrains.rd.framework.writeNullable
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.reactive.IOptProperty
import com.jetbrains.rd.util.reactive.IProperty
import com.jetbrains.rd.util.reactive.ISignal

private val plain = SerializationCtx(Serializers())

/** How far the backend got with a session's items. */
enum class SessionState { InProgress, ReturnedNull, LightItemsPrepared, FullItemsPrepared;
  companion object { val marshaller = FrameworkMarshallers.enum<SessionState>() }
}

/** What the front end asks to complete: the mode, whether it is an auto-popup, at which offset and after which prefix. */
data class CompletionParameters(
  val mode: CompletionMode,
  val isAutoCompletion: Boolean,
  val invocationCount: Int,
  val offset: Int,
  val prefix: String?,
  val customBackendParams: String?,
  val isMultiCaret: Boolean
) {
  companion object : IMarshaller<CompletionParameters> by FrameworkMarshallers.create(CompletionParameters::class,
    { b -> CompletionParameters(CompletionMode.values()[b.readInt()], b.readBoolean(), b.readInt(), b.readInt(), b.readNullable { b.readString() },
                                b.readNullable { b.readString() }, b.readBoolean()) },
    { b, v -> b.writeInt(v.mode.ordinal); b.writeBoolean(v.isAutoCompletion); b.writeInt(v.invocationCount); b.writeInt(v.offset)
      b.writeNullable(v.prefix) { b.writeString(it) }; b.writeNullable(v.customBackendParams) { b.writeString(it) }; b.writeBoolean(v.isMultiCaret) })
}

/** A batch of items the backend sends into a session. */
data class CompletionList(val items: List<CompletionItem>) {
  companion object : IMarshaller<CompletionList> by FrameworkMarshallers.create(CompletionList::class,
    { b -> CompletionList(b.readList { CompletionItem.read(plain, b) }) },
    { b, v -> b.writeList(v.items) { CompletionItem.write(plain, b, it) } })
}

/** The item chosen, the character that chose it, the typing session's undo marker, and whether it completes as by Tab. */
data class CompleteData(val item: CompletionItem, val completionChar: Char, val undoMarker: Int?, val useTabForCompletion: Boolean) {
  companion object : IMarshaller<CompleteData> by FrameworkMarshallers.create(CompleteData::class,
    { b -> CompleteData(CompletionItem.read(plain, b), b.readInt().toChar(), b.readNullable { b.readInt() }, b.readBoolean()) },
    { b, v -> CompletionItem.write(plain, b, v.item); b.writeInt(v.completionChar.code); b.writeNullable(v.undoMarker) { b.writeInt(it) }; b.writeBoolean(v.useTabForCompletion) })
}

/** The ids of the items whose presentation the front end wants worked out. */
data class ItemsToUpdate(val ids: List<Int>) {
  companion object : IMarshaller<ItemsToUpdate> by FrameworkMarshallers.create(ItemsToUpdate::class,
    { b -> ItemsToUpdate(b.readList { b.readInt() }) }, { b, v -> b.writeList(v.ids) { b.writeInt(it) } })
}

/** The presentations worked out, one per asked id, in the same order. */
data class ToUpdate(val updatedItems: List<AdvancedItemPresentation>) {
  companion object : IMarshaller<ToUpdate> by FrameworkMarshallers.create(ToUpdate::class,
    { b -> ToUpdate(b.readList { AdvancedItemPresentation(b.readInt(), b.readNullable { CompletionPresentationModel.read(plain, b) }, b.readNullable { b.readString() }) }) },
    { b, v -> b.writeList(v.updatedItems) { p -> b.writeInt(p.id); b.writeNullable(p.displayName) { CompletionPresentationModel.write(plain, b, it) }; b.writeNullable(p.returnType) { b.writeString(it) } } })
}

/** The signatures of an item, shown in a hint beside the lookup, and which of them is current. */
data class LookupSummaryInfo(val signatures: List<String>, val current: Int) {
  companion object : IMarshaller<LookupSummaryInfo> by FrameworkMarshallers.create(LookupSummaryInfo::class,
    { b -> LookupSummaryInfo(b.readList { b.readString() }, b.readInt()) }, { b, v -> b.writeList(v.signatures) { b.writeString(it) }; b.writeInt(v.current) })
}

/** A summary with the hint's texts: what the shortcuts do, and the labels of the next and previous buttons. */
data class LookupSummaryInfoWithTexts(val info: LookupSummaryInfo, val hintText: String, val nextText: String, val previousText: String)

/** One typing-session completion: items, focus and state from the backend; readiness, the selected item and the calls from the front end. */
class CompletionSessionModel private constructor(
  private val _refreshFrontend: RdSignal<String>,
  private val _completionItems: RdSignal<CompletionList>,
  private val _isSoft: RdSignal<FocusBehaviour>,
  private val _sessionState: RdSignal<SessionState>,
  private val _readyToReceiveItems: RdProperty<Boolean>,
  private val _currentSelectedItem: RdOptionalProperty<CompletionItem>,
  private val _complete: RdCall<CompleteData, Boolean>,
  private val _updatePresentation: RdCall<ItemsToUpdate, ToUpdate>,
  private val _getSummaryInfoById: RdCall<Int, LookupSummaryInfo>
) : RdBindableBase() {
  constructor() : this(RdSignal(FrameworkMarshallers.String), RdSignal(CompletionList), RdSignal(FocusBehaviour.marshaller),
                       RdSignal(SessionState.marshaller), RdProperty(false, FrameworkMarshallers.Bool), RdOptionalProperty(CompletionItem),
                       RdCall(CompleteData, FrameworkMarshallers.Bool), RdCall(ItemsToUpdate, ToUpdate), RdCall(FrameworkMarshallers.Int, LookupSummaryInfo))

  /** The backend asks the front end to show its items again, with the reason. */
  val refreshFrontend: ISignal<String> get() = _refreshFrontend
  val completionItems: ISignal<CompletionList> get() = _completionItems
  val isSoft: ISignal<FocusBehaviour> get() = _isSoft
  val sessionState: ISignal<SessionState> get() = _sessionState
  /** Set by the front end once it listens, so no items are sent before. */
  val readyToReceiveItems: IProperty<Boolean> get() = _readyToReceiveItems
  val currentSelectedItem: IOptProperty<CompletionItem> get() = _currentSelectedItem
  val complete: RdCall<CompleteData, Boolean> get() = _complete
  val updatePresentation: RdCall<ItemsToUpdate, ToUpdate> get() = _updatePresentation
  val getSummaryInfoById: RdCall<Int, LookupSummaryInfo> get() = _getSummaryInfoById

  /** The state the backend reported last, null before any. */
  @Volatile
  var lastSessionState: SessionState? = null
    private set

  init {
    _sessionState.advise(Lifetime.Eternal) { lastSessionState = it }
    bindableChildren.add("refreshFrontend" to _refreshFrontend)
    bindableChildren.add("completionItems" to _completionItems)
    bindableChildren.add("isSoft" to _isSoft)
    bindableChildren.add("sessionState" to _sessionState)
    bindableChildren.add("readyToReceiveItems" to _readyToReceiveItems)
    bindableChildren.add("currentSelectedItem" to _currentSelectedItem)
    bindableChildren.add("complete" to _complete)
    bindableChildren.add("updatePresentation" to _updatePresentation)
    bindableChildren.add("getSummaryInfoById" to _getSummaryInfoById)
  }

  override fun deepClone() = CompletionSessionModel()
}

/** A session the front end opens: its parameters and the session model both sides talk over. */
class CompletionTuple private constructor(val parameters: CompletionParameters, val session: CompletionSessionModel) : RdBindableBase() {
  constructor(parameters: CompletionParameters) : this(parameters, CompletionSessionModel())

  init {
    bindableChildren.add("session" to session)
  }

  override fun deepClone() = CompletionTuple(parameters)

  companion object : ISerializer<CompletionTuple> {
    override fun read(ctx: SerializationCtx, buffer: AbstractBuffer): CompletionTuple {
      val id = RdId.read(buffer)
      // the children take ids made from the tuple's, as they did on the writing side
      return CompletionTuple(CompletionParameters.read(ctx, buffer)).also { it.identify(Identities(IdKind.Client), id) }
    }

    override fun write(ctx: SerializationCtx, buffer: AbstractBuffer, value: CompletionTuple) {
      value.rdid.write(buffer)
      CompletionParameters.write(ctx, buffer, value.parameters)
    }
  }
}

/** The completion session property of a text control's completion model, kept here beside its types. */
internal fun completionSessionProperty(): RdProperty<CompletionTuple?> = RdProperty(null, CompletionTuple.nullable())
