// Stand-in for the host's protocol models of completion items: an item the backend offers, how it is shown
// (display name in styled parts), how it is weighed, and the auto-popup answers of a text control.
package com.jetbrains.rd.ide.model

import com.jetbrains.rd.framework.AbstractBuffer
import com.jetbrains.rd.framework.FrameworkMarshallers
import com.jetbrains.rd.framework.IMarshaller
import com.jetbrains.rd.framework.base.RdExtBase
import com.jetbrains.rd.framework.base.ISerializersOwner
import com.jetbrains.rd.framework.ISerializers
import com.jetbrains.rd.framework.impl.RdSignal
import com.jetbrains.rd.framework.readList
import com.jetbrains.rd.framework.readNullable
import com.jetbrains.rd.framework.writeList
import com.jetbrains.rd.framework.writeNullable
import com.jetbrains.rd.util.reactive.IProperty
import com.jetbrains.rd.util.reactive.ISignal

enum class CompletionItemType { Regular, TemplateItem, PostfixTemplate, Keyword;
  companion object { val marshaller = FrameworkMarshallers.enum<CompletionItemType>() }
}

/** Hints the backend gives the front end's sorting. */
enum class ScoringHint { None, Blessed, FieldsParamsLocals, LightItem, MLIgnore, Obsolete;
  companion object { val marshaller = FrameworkMarshallers.enum<ScoringHint>() }
}

enum class FontStyle { Regular, Bold, Italic, Strikeout;
  companion object { val marshaller = FrameworkMarshallers.enum<FontStyle>() }
}

enum class EffectStyle { None, StrikeOut, Underline;
  companion object { val marshaller = FrameworkMarshallers.enum<EffectStyle>() }
}

private fun readPart(b: AbstractBuffer) = CompletionPresentationPart(b.readString(), FontStyle.values()[b.readInt()], EffectStyle.values()[b.readInt()])
private fun writePart(b: AbstractBuffer, v: CompletionPresentationPart) { b.writeString(v.text); b.writeInt(v.fontStyle.ordinal); b.writeInt(v.effectStyle.ordinal) }
private fun readPresentation(b: AbstractBuffer) = CompletionPresentationModel(b.readList { readPart(b) })
private fun writePresentation(b: AbstractBuffer, v: CompletionPresentationModel) = b.writeList(v.parts) { writePart(b, it) }

/** One styled piece of an item's display name. */
data class CompletionPresentationPart(val text: String, val fontStyle: FontStyle, val effectStyle: EffectStyle) {
  companion object : IMarshaller<CompletionPresentationPart> by FrameworkMarshallers.create(CompletionPresentationPart::class,
    { b -> readPart(b) }, { b, v -> writePart(b, v) })
}

/** An item's display name: the first part is the item text, the others its tail. */
data class CompletionPresentationModel(val parts: List<CompletionPresentationPart>) {
  companion object : IMarshaller<CompletionPresentationModel> by FrameworkMarshallers.create(CompletionPresentationModel::class,
    { b -> readPresentation(b) }, { b, v -> writePresentation(b, v) })
}

/** An item the backend offers for completion. */
data class CompletionItem(
  val id: Int,
  val shortText: String,
  val itemType: CompletionItemType,
  val priority: Double,
  val statsScore: Int,
  val scoringHints: List<ScoringHint>,
  val worthShowingInAutoPopup: Boolean,
  val asyncBehaviorAllowed: Boolean,
  val speculativeInsert: String?,
  val displayName: CompletionPresentationModel?,
  val icon: IconModel?
) {
  companion object : IMarshaller<CompletionItem> by FrameworkMarshallers.create(CompletionItem::class,
    { b ->
      CompletionItem(b.readInt(), b.readString(), CompletionItemType.values()[b.readInt()], b.readDouble(), b.readInt(),
                     b.readList { ScoringHint.values()[b.readInt()] }, b.readBoolean(), b.readBoolean(), b.readNullable { b.readString() },
                     b.readNullable { readPresentation(b) }, null)
    },
    { b, v ->
      b.writeInt(v.id); b.writeString(v.shortText); b.writeInt(v.itemType.ordinal); b.writeDouble(v.priority); b.writeInt(v.statsScore)
      b.writeList(v.scoringHints) { b.writeInt(it.ordinal) }; b.writeBoolean(v.worthShowingInAutoPopup); b.writeBoolean(v.asyncBehaviorAllowed)
      b.writeNullable(v.speculativeInsert) { b.writeString(it) }; b.writeNullable(v.displayName) { writePresentation(b, it) }
    })
}

/** The backend's answer to typing: whether (and how) to show the completion popup, for the typing of [typingTimeStamp] made at [typeTime] (ms). */
data class AutoPopupResult(val shouldBeShown: Boolean, val mode: CompletionMode, val forceSoft: Boolean?, val typingTimeStamp: Int?, val typeTime: Long? = null) {
  companion object : IMarshaller<AutoPopupResult> by FrameworkMarshallers.create(AutoPopupResult::class,
    { b -> AutoPopupResult(b.readBoolean(), CompletionMode.values()[b.readInt()], b.readNullable { b.readBoolean() }, b.readNullable { b.readInt() }, b.readNullable { b.readLong() }) },
    { b, v -> b.writeBoolean(v.shouldBeShown); b.writeInt(v.mode.ordinal); b.writeNullable(v.forceSoft) { b.writeBoolean(it) }; b.writeNullable(v.typingTimeStamp) { b.writeInt(it) }; b.writeNullable(v.typeTime) { b.writeLong(it) } })
}

/** The completion part of a text control's model: the backend's auto-popup answers, and its requests to open completion in a patch-engine editor. */
class TextControlCompletionModel private constructor(private val _autoPopupResult: RdSignal<AutoPopupResult>,
                                                     private val _completionPopupRequest: RdSignal<CompletionPopupRequestData>) : RdExtBase() {
  companion object : ISerializersOwner {
    override fun registerSerializersCore(serializers: ISerializers) {
      serializers.register(AutoPopupResult)
      serializers.register(CompletionPopupRequestData)
    }
  }

  override val serializersOwner: ISerializersOwner get() = TextControlCompletionModel
  override val serializationHash: Long get() = 3105577163093817311L

  val autoPopupResult: ISignal<AutoPopupResult> get() = _autoPopupResult
  val completionPopupRequest: ISignal<CompletionPopupRequestData> get() = _completionPopupRequest

  /** The typing-session completion the front end has open on the text control, null when none. */
  private val _completionSession = completionSessionProperty()
  val completionSession: IProperty<CompletionTuple?> get() = _completionSession

  init {
    bindableChildren.add("autoPopupResult" to _autoPopupResult)
    bindableChildren.add("completionPopupRequest" to _completionPopupRequest)
    bindableChildren.add("completionSession" to _completionSession)
  }

  constructor() : this(RdSignal(AutoPopupResult), RdSignal(CompletionPopupRequestData))

  override fun deepClone() = TextControlCompletionModel()
}

val TextControlModel.completionModel: TextControlCompletionModel
  get() = getOrCreateExtension(TextControlCompletionModel::class) { TextControlCompletionModel() }

@JvmName("completionModelOf")
fun TextControlModel.getCompletionModel(): TextControlCompletionModel = completionModel
