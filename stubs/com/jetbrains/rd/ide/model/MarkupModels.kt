// Stand-in for the host's protocol models of a document's markup from the backend: its highlighters by id, some of
// which are folding regions or inlay hints.
package com.jetbrains.rd.ide.model

import com.jetbrains.rd.framework.AbstractBuffer
import com.jetbrains.rd.framework.AbstractPolymorphic
import com.jetbrains.rd.framework.FrameworkMarshallers
import com.jetbrains.rd.framework.IAbstractDeclaration
import com.jetbrains.rd.framework.RdId
import com.jetbrains.rd.framework.SerializationCtx
import com.jetbrains.rd.framework.base.RdBindableBase
import com.jetbrains.rd.framework.base.withId
import com.jetbrains.rd.framework.impl.RdMap
import com.jetbrains.rd.util.reactive.IMutableViewableMap
import com.jetbrains.rd.rdtext.intrinsics.TextBufferVersion

abstract class RdMarkupModelBase : RdBindableBase()

/** A document's markup: the backend's highlighters by their ids. */
class RdMarkupModel : RdMarkupModelBase() {
  private val _highlighters = RdMap(FrameworkMarshallers.Long, AbstractPolymorphic(HighlighterModel))
  val highlighters: IMutableViewableMap<Long, HighlighterModel> get() = _highlighters

  /** Clicks on the inlay hints of this markup in an editor. */
  val interaction = HintInlayHighlighterInteractionModel()

  init {
    bindableChildren.add("highlighters" to _highlighters)
    bindableChildren.add("interaction" to interaction)
  }

  /** The backend's provider of hints at braces that are off screen, by name; none when the backend shows no such hints. */
  val invisibleBraceHintProvider: com.jetbrains.rd.util.reactive.IOptProperty<String> = com.jetbrains.rd.util.reactive.OptProperty()

  /** The backend daemon that makes this markup. */
  val daemon = RdDaemonModel().also { bindableChildren.add("daemon" to it) }

  override fun deepClone() = RdMarkupModel()

  /** A markup model goes as its id; the other side binds a new one under it. */
  companion object : com.jetbrains.rd.framework.ISerializer<RdMarkupModel> {
    override fun read(ctx: SerializationCtx, buffer: AbstractBuffer) = RdMarkupModel().withId(RdId.read(buffer))
    override fun write(ctx: SerializationCtx, buffer: AbstractBuffer, value: RdMarkupModel) = value.rdid.write(buffer)

    /** A kind of highlighter as it goes over the wire, followed by the document version it was made for (if any). */
    private fun <T : HighlighterModel> versioned(type: kotlin.reflect.KClass<T>, reader: (AbstractBuffer) -> T, writer: (AbstractBuffer, T) -> Unit) =
      FrameworkMarshallers.create(type, { b -> reader(b).also { it.textBufferVersion = if (b.readBoolean()) DocumentVersion(TextBufferVersion.read(b)) else null } },
        { b, v -> writer(b, v); val version = v.textBufferVersion?.value; b.writeBoolean(version != null); version?.let { TextBufferVersion.write(b, it) } })

    /** The kinds of highlighters as they go over the wire. */
    val highlighterMarshallers = listOf(
      versioned(PlainHighlighterModel::class, { b -> PlainHighlighterModel(b.readLong(), b.readInt(), b.readInt(), b.readString(), b.readInt()) },
        { b, v -> b.writeLong(v.id); b.writeInt(v.start); b.writeInt(v.end); b.writeString(v.attributeId); b.writeInt(v.layer) }),
      versioned(FoldingHighlighterModel::class,
        { b -> FoldingHighlighterModel(b.readLong(), b.readInt(), b.readInt(), b.readString(), b.readString(), b.readBoolean(), b.readBoolean()) },
        { b, v -> b.writeLong(v.id); b.writeInt(v.start); b.writeInt(v.end); b.writeString(v.attributeId); b.writeString(v.placeholder); b.writeBoolean(v.collapsedByDefault); b.writeBoolean(v.isInlineDoc) }),
      versioned(HintInlayHighlighterModel::class, { b -> HintInlayHighlighterModel(b.readLong(), b.readInt(), b.readString(), b.readString(), b.readBoolean()) },
        { b, v -> b.writeLong(v.id); b.writeInt(v.start); b.writeString(v.attributeId); b.writeString(v.text); b.writeBoolean(v.relatesToPrecedingText) }),
      versioned(com.jetbrains.rider.model.StickyScrollHighlighterModel::class,
        { b -> com.jetbrains.rider.model.StickyScrollHighlighterModel(b.readLong(), b.readInt(), b.readInt(), b.readString()) },
        { b, v -> b.writeLong(v.id); b.writeInt(v.start); b.writeInt(v.end); b.writeString(v.debugText ?: "") }),
      versioned(com.jetbrains.rider.model.VirtualFormattingHighlighterModel::class,
        { b -> com.jetbrains.rider.model.VirtualFormattingHighlighterModel(b.readLong(), b.readInt(), b.readInt(), b.readInt(), b.readInt().takeIf { it >= 0 }) },
        { b, v -> b.writeLong(v.id); b.writeInt(v.start); b.writeInt(v.end); b.writeInt(v.relativeSpaces); b.writeInt(v.alignmentBaseOffset ?: -1) }),
      // a spell-check target goes without its (patch engine's) document version and properties (the stand-in backend sends neither)
      versioned(com.jetbrains.rider.model.SpellCheckerTargetRangeHighlighterModel::class,
        { b -> com.jetbrains.rider.model.SpellCheckerTargetRangeHighlighterModel(com.jetbrains.rider.model.SpellCheckerTargetData(b.readString()), b.readInt(), b.readBoolean(), null,
          b.readBoolean(), b.readBoolean(), b.readBoolean(), b.readString(), b.readString(), b.readLong(), emptyMap(), b.readInt(), b.readInt()) },
        { b, v -> b.writeString(v.data.targetType); b.writeInt(v.layer); b.writeBoolean(v.isExactRange); b.writeBoolean(v.isGreedyToLeft); b.writeBoolean(v.isGreedyToRight)
          b.writeBoolean(v.isThinErrorStripeMark); b.writeString(v.textToHighlight ?: ""); b.writeString(v.textAttributesKey ?: ""); b.writeLong(v.id); b.writeInt(v.start); b.writeInt(v.end) }))
  }
}

/** A highlighter of [start, end) with the backend's attribute id (the name of its colours in the colour scheme). */
abstract class HighlighterModel(val id: Long, val start: Int, val end: Int, val attributeId: String, val layer: Int) {
  /** The version of the document's text buffer the range is of (the backend's when it made the highlighter); null when not known. */
  var textBufferVersion: DocumentVersion? = null

  companion object : IAbstractDeclaration<HighlighterModel> {
    override fun readUnknownInstance(ctx: SerializationCtx, buffer: AbstractBuffer, unknownId: RdId, size: Int): HighlighterModel =
      throw IllegalStateException("Unknown highlighter model type $unknownId")
  }
}

/** A plain highlighter: colours only. */
class PlainHighlighterModel(id: Long, start: Int, end: Int, attributeId: String, layer: Int = 0) : HighlighterModel(id, start, end, attributeId, layer)

/** A folding region shown as [placeholder] when collapsed; [isInlineDoc] for a documentation comment rendered in place. */
class FoldingHighlighterModel(id: Long, start: Int, end: Int, attributeId: String, val placeholder: String,
                              val collapsedByDefault: Boolean = false, val isInlineDoc: Boolean = false) :
  HighlighterModel(id, start, end, attributeId, 0)

/** An inlay hint showing [text] at [start]; it goes with the text before it when [relatesToPrecedingText]. */
class HintInlayHighlighterModel(id: Long, start: Int, attributeId: String, val text: String, val relatesToPrecedingText: Boolean = true) :
  HighlighterModel(id, start, start, attributeId, 0)
