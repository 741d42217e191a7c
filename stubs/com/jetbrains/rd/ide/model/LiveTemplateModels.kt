// Stand-in for the host's protocol models of live templates: the variables of a template the backend expands
// (ranges, macro, lookup items), a snapshot of the template being edited, and the backend's lookup items for it.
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

data class LiveTemplateVariableRangeModel(val startOffset: Int, val endOffset: Int)

data class LiveTemplateMacroArgument(val value: String)

data class LiveTemplateMacroModel(val name: String, val args: List<LiveTemplateMacroArgument>)

data class LiveTemplateLookupItemModel(val displayName: String, val icon: IconModel?)

data class LiveTemplateVariableModel(
  val name: String,
  val currentValue: String,
  val isStopAt: Boolean,
  val isSkipOnStart: Boolean,
  val isDiscardCompletion: Boolean,
  val ranges: List<LiveTemplateVariableRangeModel>,
  val dependentRanges: List<LiveTemplateVariableRangeModel>,
  val macro: LiveTemplateMacroModel,
  val lookupItems: List<LiveTemplateLookupItemModel>,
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

private fun writeVariable(b: AbstractBuffer, v: LiveTemplateVariableModel) {
  b.writeString(v.name); b.writeString(v.currentValue); b.writeBoolean(v.isStopAt); b.writeBoolean(v.isSkipOnStart); b.writeBoolean(v.isDiscardCompletion)
  b.writeList(v.ranges) { writeRange(b, it) }; b.writeList(v.dependentRanges) { writeRange(b, it) }
  b.writeString(v.macro.name); b.writeList(v.macro.args) { b.writeString(it.value) }
  b.writeList(v.lookupItems) { writeItem(b, it) }; b.writeInt(v.focusBehaviour.ordinal)
}

private fun readVariable(b: AbstractBuffer) = LiveTemplateVariableModel(
  b.readString(), b.readString(), b.readBoolean(), b.readBoolean(), b.readBoolean(),
  b.readList { readRange(b) }, b.readList { readRange(b) },
  LiveTemplateMacroModel(b.readString(), b.readList { LiveTemplateMacroArgument(b.readString()) }),
  b.readList { readItem(b) }, FocusBehaviour.values()[b.readInt()])

private val snapshotMarshaller: IMarshaller<LiveTemplateSnapshotModel> = FrameworkMarshallers.create(LiveTemplateSnapshotModel::class,
  { b -> LiveTemplateSnapshotModel(TextControlId.read(templateCtx, b), b.readInt(), b.readList { readVariable(b) }, b.readInt()) },
  { b, v -> TextControlId.write(templateCtx, b, v.textControlId); b.writeInt(v.caretOffset); b.writeList(v.variables) { writeVariable(b, it) }; b.writeInt(v.currentVariableIndex) })

private val itemsMarshaller: IMarshaller<LiveTemplateLookupItemsModel> = FrameworkMarshallers.create(LiveTemplateLookupItemsModel::class,
  { b -> LiveTemplateLookupItemsModel(b.readList { readItem(b) }) },
  { b, v -> b.writeList(v.items) { writeItem(b, it) } })

/** The live templates of a solution: the lookup items the backend offers for the variable being edited. */
class LiveTemplateHostModel private constructor(private val _requestLookupItems: RdCall<LiveTemplateSnapshotModel, LiveTemplateLookupItemsModel>) : RdExtBase() {
  companion object : ISerializersOwner {
    override fun registerSerializersCore(serializers: ISerializers) {}
  }

  override val serializersOwner: ISerializersOwner get() = LiveTemplateHostModel
  override val serializationHash: Long get() = 2960132771542207913L

  val requestLookupItems: IRdCall<LiveTemplateSnapshotModel, LiveTemplateLookupItemsModel> get() = _requestLookupItems

  init {
    bindableChildren.add("requestLookupItems" to _requestLookupItems)
  }

  internal constructor() : this(RdCall(snapshotMarshaller, itemsMarshaller))

  override fun deepClone() = LiveTemplateHostModel()
}

val Solution.liveTemplateHost: LiveTemplateHostModel
  get() = getOrCreateExtension(LiveTemplateHostModel::class) { LiveTemplateHostModel() }
