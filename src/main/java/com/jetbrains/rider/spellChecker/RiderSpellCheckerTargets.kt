package com.jetbrains.rider.spellChecker

import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.ex.RangeHighlighterEx
import com.intellij.openapi.project.Project
import com.jetbrains.rider.model.SpellCheckerTargetRangeHighlighterModel

/** The spell-check target type of a backend highlighter. */
class RiderSpellCheckerTargetData(model: SpellCheckerTargetRangeHighlighterModel) {
  val targetType: String = model.data.targetType
}

/** A range of a document to spell-check as text of [targetType]. */
class RiderSpellCheckerTarget(override val id: Long, private val start: Int, private val end: Int, val targetType: String) : RiderFrontendInspectionTarget {
  override fun getStartOffset(): Int = start
  override fun getEndOffset(): Int = end
}

@Service(Service.Level.PROJECT)
class RiderSpellCheckerTargetsService(project: Project) : RiderFrontendInspectionTargetsService<RiderSpellCheckerTarget>(project)

/** Keeps the spell-check targets of the documents in open editors, one per backend spell-check target highlighter. */
class RiderSpellCheckerTargetsListener
  : RiderFrontendInspectionTargetsListener<RangeHighlighterEx, RiderSpellCheckerTarget, RiderSpellCheckerTargetsService>() {
  override fun getService(project: Project): RiderSpellCheckerTargetsService = project.service()

  override fun getTargetData(highlighter: RangeHighlighterEx): RangeHighlighterEx? =
    highlighter.takeIf { it.getUserData(RiderSpellCheckerTargetHighlighterModelHandler.spellCheckerTargetDataKey) != null }

  override fun buildTargetRange(id: Long, editor: Editor, data: RangeHighlighterEx): RiderSpellCheckerTarget =
    RiderSpellCheckerTarget(id, data.startOffset, data.endOffset,
                            data.getUserData(RiderSpellCheckerTargetHighlighterModelHandler.spellCheckerTargetDataKey)!!.targetType)
}
