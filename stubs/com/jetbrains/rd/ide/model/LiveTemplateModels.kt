// Stand-in for the host's protocol models of live templates: the variables of a template the backend expands
// (ranges, macro, lookup items), the templates it starts in the front end's editors, a snapshot of the template being edited, and the backend's lookup items for it.
package com.jetbrains.rd.ide.model

import com.jetbrains.rd.framework.AbstractBuffer
import com.jetbrains.rd.framework.FrameworkMarshallers
import com.jetbrains.rd.framework.IMarshaller
import com.jetbrains.rd.framework.IRdCall
import com.jetbrains.rd.framework.ISerializers
import com.jetbrains.rd.framework.SerializationCtx
import com.jetbrains.rd.framework.Serializers
import com.jetbrains.rd.framework.base.ISerializersOwner
import com.jetbrains.rd.framework.base.RdExtBase
import com.jetbrains.rd.framework.impl.RdCall
import com.jetbrains.rd.framework.readList
import com.jetbrains.rd.framework.writeList
import com.jetbrains.rd.framework.ISerializer
import com.jetbrains.rd.framework.IdKind
import com.jetbrains.rd.framework.Identities
import com.jetbrains.rd.framework.RdId
import com.jetbrains.rd.framework.base.RdBindableBase
import com.jetbrains.rd.framework.impl.RdList
import com.jetbrains.rd.framework.impl.RdProperty
import com.jetbrains.rd.framework.impl.RdSignal
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.reactive.IMutableViewableList
import com.jetbrains.rd.util.reactive.IProperty
import com.jetbrains.rd.util.reactive.ISignal

data class LiveTemplateVariableRangeModel(val startOffset: Int, val endOffset: Int)

data class LiveTemplateMacroArgument(val value: String)

data class LiveTemplateMacroModel(val name: String, val args: List<LiveTemplateMacroArgument>)

data class LiveTemplateLookupItemModel(val displayName: String, val icon: IconModel?)

/** A range of another text control that repeats a variable's value. */
data class LiveTemplateDependentRangeModel(val id: TextControlId, val startOffset: Int, val endOffset: Int)

data class LiveTemplateVariableModel(
  val name: String,
  val currentValue: String,
  val isStopAt: Boolean,
  val isSkipOnStart: Boolean,
  val isDiscardCompletion: Boolean,
  val ranges: List<LiveTemplateVariableRangeModel>,
  val dependentRanges: List<LiveTemplateDependentRangeModel>,
  val macro: LiveTemplateMacroModel,
  val lookupItems: List<String>,
  val focusBehaviour: FocusBehaviour
)

/** The template being edited in a text control: the caret, the variables' values now and the current variable. */
data class LiveTemplateSnapshotModel(val textControlId: TextControlId, val caretOffset: Int, val variables: List<LiveTemplateVariableModel>, val currentVariableIndex: Int)

data class LiveTemplateLookupItemsModel(val items: List<LiveTemplateLookupItemModel>)

private val templateCtx = SerializationCtx(Serializers())

private fun writeRange(b: AbstractBuffer, r: LiveTemplateVariableRangeModel) { b.writeInt(r.startOffset); b.writeInt(r.endOffset) }
private fun readRange(b: AbstractBuffer) = LiveTemplateVariableRangeModel(b.readInt(), b.readInt())
private fun writeItem(b: AbstractBuffer, i: LiveTemplateLookupItemModel) = b.writeString(i.displayName)
private fun readItem(b: AbstractBuffer) = LiveTemplateLookupItemModel(b.readString(), null)

private fun writeVariable(b: AbstractBuffer, v: LiveTemplateVariableModel, ctx: SerializationCtx = templateCtx) {
  b.writeString(v.name); b.writeString(v.currentValue); b.writeBoolean(v.isStopAt); b.writeBoolean(v.isSkipOnStart); b.writeBoolean(v.isDiscardCompletion)
  b.writeList(v.ranges) { writeRange(b, it) }
  b.writeList(v.dependentRanges) { TextControlId.write(ctx, b, it.id); b.writeInt(it.startOffset); b.writeInt(it.endOffset) }
  b.writeString(v.macro.name); b.writeList(v.macro.args) { b.writeString(it.value) }
  b.writeList(v.lookupItems) { b.writeString(it) }; b.writeInt(v.focusBehaviour.ordinal)
}

private fun readVariable(b: AbstractBuffer, ctx: SerializationCtx = templateCtx) = LiveTemplateVariableModel(
  b.readString(), b.readString(), b.readBoolean(), b.readBoolean(), b.readBoolean(),
  b.readList { readRange(b) }, b.readList { LiveTemplateDependentRangeModel(TextControlId.read(ctx, b), b.readInt(), b.readInt()) },
  LiveTemplateMacroModel(b.readString(), b.readList { LiveTemplateMacroArgument(b.readString()) }),
  b.readList { b.readString() }, FocusBehaviour.values()[b.readInt()])

// its text control's document id is polymorphic too, written with the protocol's serializers
private val snapshotMarshaller = object : ISerializer<LiveTemplateSnapshotModel> {
  override fun read(ctx: SerializationCtx, buffer: AbstractBuffer) =
    LiveTemplateSnapshotModel(TextControlId.read(ctx, buffer), buffer.readInt(), buffer.readList { readVariable(buffer, ctx) }, buffer.readInt())

  override fun write(ctx: SerializationCtx, buffer: AbstractBuffer, value: LiveTemplateSnapshotModel) {
    TextControlId.write(ctx, buffer, value.textControlId); buffer.writeInt(value.caretOffset)
    buffer.writeList(value.variables) { writeVariable(buffer, it, ctx) }; buffer.writeInt(value.currentVariableIndex)
  }
}

private val itemsMarshaller: IMarshaller<LiveTemplateLookupItemsModel> = FrameworkMarshallers.create(LiveTemplateLookupItemsModel::class,
  { b -> LiveTemplateLookupItemsModel(b.readList { readItem(b) }) },
  { b, v -> b.writeList(v.items) { writeItem(b, it) } })

/** How a template the backend started should be handled. */
enum class TemplateHint { None, Rename }

/** How a template's editing ended. */
enum class TemplateTerminationType { Finished, Terminated, Cancelled;
  companion object { val marshaller = FrameworkMarshallers.enum<TemplateTerminationType>() }
}

/** What a template starts from: the text control, its variables, where it ends (-1: at the caret) and the document version it was made for. */
data class LiveTemplateInitialDataModel(
  val textControl: TextControlId,
  val variables: List<LiveTemplateVariableModel>,
  val endOffset: Int,
  val documentVersion: AbstractDocumentVersion,
  val templateHint: TemplateHint
)

// the text control's document id is one of the protocol's polymorphic types, written with its serializers
private fun writeInitialData(ctx: SerializationCtx, b: AbstractBuffer, v: LiveTemplateInitialDataModel) {
  TextControlId.write(ctx, b, v.textControl); b.writeList(v.variables) { writeVariable(b, it, ctx) }; b.writeInt(v.endOffset)
  val version = (v.documentVersion as DocumentVersion).value
  b.writeInt(version.master); b.writeInt(version.slave); b.writeInt(v.templateHint.ordinal)
}

private fun readInitialData(ctx: SerializationCtx, b: AbstractBuffer) = LiveTemplateInitialDataModel(
  TextControlId.read(ctx, b), b.readList { readVariable(b, ctx) }, b.readInt(),
  DocumentVersion(com.jetbrains.rd.rdtext.intrinsics.TextBufferVersion(b.readInt(), b.readInt())), TemplateHint.values()[b.readInt()])

/** A template the backend asks the front end to run, and the signals both sides tell each other while it is edited. */
class LiveTemplateInteractiveModel private constructor(
  val initialDataModel: LiveTemplateInitialDataModel,
  private val _finishedFrontendBuild: RdProperty<Boolean>,
  private val _currentHotspotIndex: RdProperty<Int>,
  private val _terminateTemplateFromBackend: RdSignal<TemplateTerminationType>,
  private val _frontendTemplateTerminated: RdSignal<TemplateTerminationType>
) : RdBindableBase() {
  constructor(initialDataModel: LiveTemplateInitialDataModel) : this(initialDataModel, RdProperty(false, FrameworkMarshallers.Bool),
    RdProperty(0, FrameworkMarshallers.Int), RdSignal(TemplateTerminationType.marshaller), RdSignal(TemplateTerminationType.marshaller))

  val finishedFrontendBuild: IProperty<Boolean> get() = _finishedFrontendBuild
  val currentHotspotIndex: IProperty<Int> get() = _currentHotspotIndex
  val terminateTemplateFromBackend: ISignal<TemplateTerminationType> get() = _terminateTemplateFromBackend
  val frontendTemplateTerminated: ISignal<TemplateTerminationType> get() = _frontendTemplateTerminated

  init {
    bindableChildren.add("finishedFrontendBuild" to _finishedFrontendBuild)
    bindableChildren.add("currentHotspotIndex" to _currentHotspotIndex)
    bindableChildren.add("terminateTemplateFromBackend" to _terminateTemplateFromBackend)
    bindableChildren.add("frontendTemplateTerminated" to _frontendTemplateTerminated)
  }

  override fun deepClone() = LiveTemplateInteractiveModel(initialDataModel)

  companion object : ISerializer<LiveTemplateInteractiveModel> {
    override fun read(ctx: SerializationCtx, buffer: AbstractBuffer): LiveTemplateInteractiveModel {
      val id = RdId.read(buffer)
      return LiveTemplateInteractiveModel(readInitialData(ctx, buffer)).also { it.identify(Identities(IdKind.Client), id) }
    }

    override fun write(ctx: SerializationCtx, buffer: AbstractBuffer, value: LiveTemplateInteractiveModel) {
      value.rdid.write(buffer)
      writeInitialData(ctx, buffer, value.initialDataModel)
    }
  }
}

/** The live templates of a solution: the lookup items the backend offers for the variable being edited. */
class LiveTemplateModel private constructor(
  private val _requestLookupItems: RdCall<LiveTemplateSnapshotModel, LiveTemplateLookupItemsModel>,
  private val _templates: RdList<LiveTemplateInteractiveModel>
) : RdExtBase() {
  companion object : ISerializersOwner {
    /** The file document ids the snapshots' text controls name. */
    private val fileDocumentId: IMarshaller<RdFileDocumentId> = FrameworkMarshallers.create(RdFileDocumentId::class,
      { b -> RdFileDocumentId(b.readString(), b.readString()) }, { b, v -> b.writeString(v.filePath); b.writeString(v.protocol) })

    override fun registerSerializersCore(serializers: ISerializers) = serializers.register(fileDocumentId)

    fun create(lifetime: Lifetime, solution: Solution): LiveTemplateModel = LiveTemplateModel()
  }

  override val serializersOwner: ISerializersOwner get() = LiveTemplateModel
  override val serializationHash: Long get() = 2960132771542207913L

  val requestLookupItems: IRdCall<LiveTemplateSnapshotModel, LiveTemplateLookupItemsModel> get() = _requestLookupItems

  /** The templates the backend runs in the front end's editors, added as each starts. */
  val templates: IMutableViewableList<LiveTemplateInteractiveModel> get() = _templates

  init {
    bindableChildren.add("requestLookupItems" to _requestLookupItems)
    bindableChildren.add("templates" to _templates)
  }

  internal constructor() : this(RdCall(snapshotMarshaller, itemsMarshaller), RdList(LiveTemplateInteractiveModel))

  override fun deepClone() = LiveTemplateModel()
}

val Solution.liveTemplateHost: LiveTemplateModel
  get() = getOrCreateExtension(LiveTemplateModel::class) { LiveTemplateModel() }
