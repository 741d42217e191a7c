/*
 * Feeds grammar-check ranges into the shared front-end inspection target machinery. The listener
 * keeps only highlighters that carry grammar-check target data under the handler's key. It turns
 * each one into a RiderGrammarCheckerTarget from the highlighter's offsets and the stored target
 * type, working against the project's RiderGrammarCheckerTargetsService. The data, target, service
 * and listener mirror their spell-check counterparts and differ only in the key and model they
 * read.
 */
package com.jetbrains.rider.spellChecker.grazie

import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.ex.RangeHighlighterEx
import com.intellij.openapi.project.Project
import com.jetbrains.rider.model.GrammarCheckerTargetRangeHighlighterModel
import com.jetbrains.rider.spellChecker.RiderFrontendInspectionTarget
import com.jetbrains.rider.spellChecker.RiderFrontendInspectionTargetsListener
import com.jetbrains.rider.spellChecker.RiderFrontendInspectionTargetsService

/** The grammar-check target type of a backend highlighter. */
class RiderGrammarCheckerTargetData(model: GrammarCheckerTargetRangeHighlighterModel) {
  /**
   * The target type is taken from the model once, when this object is built.
   */
  val targetType: String = model.data.targetType
}

/** A range of a document to grammar-check as text of [targetType]. */
class RiderGrammarCheckerTarget(override val id: Long, private val start: Int, private val end: Int, val targetType: String) : RiderFrontendInspectionTarget {
  /**
   * Offsets are copied when the target is built, so they do not follow later document edits.
   */
  override fun getStartOffset(): Int = start
  override fun getEndOffset(): Int = end
}

/**
 * One instance per project, which getService obtains through project.service().
 */
@Service(Service.Level.PROJECT)
class RiderGrammarCheckerTargetsService(project: Project) : RiderFrontendInspectionTargetsService<RiderGrammarCheckerTarget>(project)

/** Keeps the grammar-check targets of the documents in open editors, one per backend grammar-check target highlighter. */
class RiderGrammarCheckerTargetsListener
  : RiderFrontendInspectionTargetsListener<RangeHighlighterEx, RiderGrammarCheckerTarget, RiderGrammarCheckerTargetsService>() {
  override fun getService(project: Project): RiderGrammarCheckerTargetsService = project.service()

  // Returns the highlighter itself as the data, or null so that highlighters without grammar-check
  // data are skipped.
  override fun getTargetData(highlighter: RangeHighlighterEx): RangeHighlighterEx? =
    highlighter.takeIf { it.getUserData(RiderGrammarCheckerTargetHighlighterModelHandler.grammarCheckerTargetDataKey) != null }

  // The non-null assertion holds for data that came through getTargetData, which keeps only
  // highlighters with the key set.
  override fun buildTargetRange(id: Long, editor: Editor, data: RangeHighlighterEx): RiderGrammarCheckerTarget =
    RiderGrammarCheckerTarget(id, data.startOffset, data.endOffset,
                              data.getUserData(RiderGrammarCheckerTargetHighlighterModelHandler.grammarCheckerTargetDataKey)!!.targetType)
}
