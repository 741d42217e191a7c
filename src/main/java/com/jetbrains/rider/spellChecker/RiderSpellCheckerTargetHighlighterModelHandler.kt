/*
 * Links protocol highlighter models of type SpellCheckerTargetRangeHighlighterModel to editor
 * RangeHighlighters. accept selects those models, and initialize stores a
 * RiderSpellCheckerTargetData built from the model under a shared key. compare lets a highlighter
 * be reused only when the generic comparison passes and the stored target type matches. move
 * rebuilds the model with new offsets.
 */
package com.jetbrains.rider.spellChecker

import com.intellij.openapi.editor.markup.RangeHighlighter
import com.intellij.openapi.util.Key
import com.jetbrains.rd.ide.model.HighlighterModel
import com.jetbrains.rdclient.daemon.IProtocolHighlighterModelHandler
import com.jetbrains.rdclient.daemon.util.HighlighterModelAgnosticComparator
import com.jetbrains.rider.model.SpellCheckerTargetRangeHighlighterModel

class RiderSpellCheckerTargetHighlighterModelHandler : IProtocolHighlighterModelHandler {
  override fun accept(model: HighlighterModel): Boolean {
    return model is SpellCheckerTargetRangeHighlighterModel
  }

  override fun initialize(model: HighlighterModel, highlighter: RangeHighlighter) {
    (model as SpellCheckerTargetRangeHighlighterModel).let {
      highlighter.putUserData(
        spellCheckerTargetDataKey, RiderSpellCheckerTargetData(model)
      )
    }
  }

  override fun compare(model: HighlighterModel, highlighter: RangeHighlighter): Boolean {
    (model as SpellCheckerTargetRangeHighlighterModel).let {
      if (!HighlighterModelAgnosticComparator.compare(model, highlighter)) return false
      // A highlighter that initialize never set up carries no data, so it never matches.
      val currentData = highlighter.getUserData(spellCheckerTargetDataKey) ?: return false
      return model.data.targetType == currentData.targetType
    }
  }

  override fun move(startOffset: Int, endOffset: Int, model: HighlighterModel): HighlighterModel {
    (model as SpellCheckerTargetRangeHighlighterModel).let {
      // Copies every field of the model except the two offsets, which are taken from the
      // arguments.
      return SpellCheckerTargetRangeHighlighterModel(
        model.data,
        model.layer,
        model.isExactRange,
        model.documentVersion,
        model.isGreedyToLeft,
        model.isGreedyToRight,
        model.isThinErrorStripeMark,
        model.textToHighlight,
        model.textAttributesKey,
        model.id,
        model.properties,
        startOffset,
        endOffset
      )
    }
  }

  companion object {
    /**
     * The same key is used for writing in initialize and for reading in compare.
     */
    val spellCheckerTargetDataKey: Key<RiderSpellCheckerTargetData> = Key.create("RiderSpellCheckerTargetDataKey")
  }
}
