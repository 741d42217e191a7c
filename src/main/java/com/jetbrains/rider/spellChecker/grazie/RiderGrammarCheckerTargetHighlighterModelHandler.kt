/*
 * Handles protocol highlighter models for grammar-checker targets: accept picks out
 * GrammarCheckerTargetRangeHighlighterModel, initialize attaches a RiderGrammarCheckerTargetData
 * built from the model to the editor highlighter, compare matches a highlighter only when the
 * generic comparison passes and the stored target type agrees, and move rebuilds the model at new
 * offsets. The casts in initialize, compare and move assume accept already returned true for the
 * same model.
 */
package com.jetbrains.rider.spellChecker.grazie

import com.intellij.openapi.editor.markup.RangeHighlighter
import com.intellij.openapi.util.Key
import com.jetbrains.rd.ide.model.HighlighterModel
import com.jetbrains.rdclient.daemon.IProtocolHighlighterModelHandler
import com.jetbrains.rdclient.daemon.util.HighlighterModelAgnosticComparator
import com.jetbrains.rider.model.GrammarCheckerTargetRangeHighlighterModel

class RiderGrammarCheckerTargetHighlighterModelHandler: IProtocolHighlighterModelHandler {
  companion object {
    /**
     * Shared by initialize, which stores the data, and compare, which reads it back.
     */
    val grammarCheckerTargetDataKey = Key.create<RiderGrammarCheckerTargetData>("RiderGrammarCheckerTargetDataKey")
  }

  override fun accept(model: HighlighterModel): Boolean {
    return model is GrammarCheckerTargetRangeHighlighterModel
  }

  override fun initialize(model: HighlighterModel, highlighter: RangeHighlighter) {
    model as GrammarCheckerTargetRangeHighlighterModel

    highlighter.putUserData(grammarCheckerTargetDataKey, RiderGrammarCheckerTargetData(model))
  }

  override fun compare(model: HighlighterModel, highlighter: RangeHighlighter): Boolean {
    model as GrammarCheckerTargetRangeHighlighterModel

    if (!HighlighterModelAgnosticComparator.compare(model, highlighter)) {
      return false
    }

    // A highlighter without stored data never matches, even if the generic comparison passed.
    val customData = highlighter.getUserData(grammarCheckerTargetDataKey) ?: return false
    return model.data.targetType == customData.targetType
  }

  override fun move(startOffset: Int, endOffset: Int, model: HighlighterModel): HighlighterModel {
    model as GrammarCheckerTargetRangeHighlighterModel

    // Copies every field of the old model unchanged except the two offsets.
    return GrammarCheckerTargetRangeHighlighterModel(
      model.data,
      model.layer,
      model.isExactRange,
      model.documentVersion,
      model.isGreedyToLeft,
      model.isGreedyToRight,
      model.isThinErrorStripeMark,
      model.textToHighlight,
      model.textAttributesKey,
      model.id, model.properties,
      startOffset,
      endOffset
    )
  }
}
