package com.jetbrains.rider.model

import com.jetbrains.rd.framework.AbstractBuffer
import com.jetbrains.rd.framework.IMarshaller
import com.jetbrains.rd.framework.RdId
import com.jetbrains.rd.framework.SerializationCtx
import com.jetbrains.rd.ide.model.ActionTimestampModel
import com.jetbrains.rd.ide.model.HighlighterModel
import com.jetbrains.rd.ide.model.RdDocumentVersion
import kotlin.reflect.KClass

/**
 * A backend highlighter with the settings of a range highlighter: painted with [textAttributesKey] (none when null), made
 * for [documentVersion], growing with text typed at its ends when greedy, [properties] as named values.
 */
abstract class RangeHighlighterModelBase(
  layer: Int, val isExactRange: Boolean, val documentVersion: RdDocumentVersion?, val isGreedyToLeft: Boolean,
  val isGreedyToRight: Boolean, val isThinErrorStripeMark: Boolean, val textToHighlight: String?, val textAttributesKey: String?,
  id: Long, val properties: Map<String, String>, start: Int, end: Int
) : HighlighterModel(id, start, end, textAttributesKey ?: "", layer)

/** What a spell-check target covers, by the kind of text ("Comment", "StringLiteral", "Identifier"...). */
data class SpellCheckerTargetData(val targetType: String)

/** A range of text the backend asks the front end to spell-check. */
class SpellCheckerTargetRangeHighlighterModel(
  val data: SpellCheckerTargetData, layer: Int, isExactRange: Boolean, documentVersion: RdDocumentVersion?, isGreedyToLeft: Boolean,
  isGreedyToRight: Boolean, isThinErrorStripeMark: Boolean, textToHighlight: String?, textAttributesKey: String?, id: Long,
  properties: Map<String, String>, start: Int, end: Int
) : RangeHighlighterModelBase(layer, isExactRange, documentVersion, isGreedyToLeft, isGreedyToRight, isThinErrorStripeMark,
                              textToHighlight, textAttributesKey, id, properties, start, end)

/** What a grammar-check target covers, by the kind of text. */
data class GrammarCheckerTargetData(val targetType: String)

/** A range of text the backend asks the front end to grammar-check. */
class GrammarCheckerTargetRangeHighlighterModel(
  val data: GrammarCheckerTargetData, layer: Int, isExactRange: Boolean, documentVersion: RdDocumentVersion?, isGreedyToLeft: Boolean,
  isGreedyToRight: Boolean, isThinErrorStripeMark: Boolean, textToHighlight: String?, textAttributesKey: String?, id: Long,
  properties: Map<String, String>, start: Int, end: Int
) : RangeHighlighterModelBase(layer, isExactRange, documentVersion, isGreedyToLeft, isGreedyToRight, isThinErrorStripeMark,
                              textToHighlight, textAttributesKey, id, properties, start, end)

/** A typo in a declared name that the backend fixes by renaming: the name's [offset] in the document, the name and the fixed word. */
data class FixTypoWithRenameData(val offset: Int, val name: String, val newWord: String)

/** Sent with the fix-typo action: the name to rename and how. */
data class FixTypoWithRenameTimestampModel(val data: FixTypoWithRenameData) : ActionTimestampModel() {
  companion object : IMarshaller<FixTypoWithRenameTimestampModel> {
    override val _type: KClass<FixTypoWithRenameTimestampModel> = FixTypoWithRenameTimestampModel::class
    override val id: RdId get() = RdId.Null.mix("FixTypoWithRenameTimestampModel")

    override fun read(ctx: SerializationCtx, buffer: AbstractBuffer) =
      FixTypoWithRenameTimestampModel(FixTypoWithRenameData(buffer.readInt(), buffer.readString(), buffer.readString()))

    override fun write(ctx: SerializationCtx, buffer: AbstractBuffer, value: FixTypoWithRenameTimestampModel) {
      buffer.writeInt(value.data.offset)
      buffer.writeString(value.data.name)
      buffer.writeString(value.data.newWord)
    }
  }
}
