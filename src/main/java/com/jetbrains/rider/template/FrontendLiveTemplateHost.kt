/*
 * Turns a live template request from the backend, whose variables are already present as text
 * ranges in an editor, into an IntelliJ template and starts it over that same text.
 * executeTemplate checks the document version and the caret, and picks where the end mark goes. It
 * then computes the range that covers every variable and rewrites that range's text into template
 * syntax. Next it builds the template with one macro expression per variable, fires onExecuted and
 * hands over to startTemplate. After the template starts, backend termination requests and a
 * template state listener drive it, and syncDependentVariablesRanges copies variable values into
 * dependent ranges in other editors.
 */
package com.jetbrains.rider.template

import com.intellij.codeInsight.lookup.LookupElement
import com.intellij.codeInsight.lookup.LookupFocusDegree
import com.intellij.codeInsight.template.Template
import com.intellij.codeInsight.template.TemplateManager
import com.intellij.codeInsight.template.impl.TemplateImpl
import com.intellij.codeInsight.template.impl.TemplateManagerImpl
import com.intellij.codeInsight.template.impl.TemplateState
import com.intellij.openapi.command.WriteCommandAction
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.RangeMarker
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.TextRange
import com.jetbrains.rd.ide.Suppressor
import com.jetbrains.rd.ide.editor.toDebugString
import com.jetbrains.rd.ide.model.LiveTemplateInitialDataModel
import com.jetbrains.rd.ide.model.LiveTemplateInteractiveModel
import com.jetbrains.rd.ide.model.LiveTemplateVariableModel
import com.jetbrains.rd.ide.model.TemplateHint
import com.jetbrains.rd.ide.model.TemplateTerminationType
import com.jetbrains.rd.platform.util.idea.LifetimedService
import com.jetbrains.rd.util.reactive.Signal
import com.jetbrains.rdclient.FrontendBundle
import com.jetbrains.rdclient.document.getDocumentSynchronizer
import com.jetbrains.rdclient.editors.FrontendTextControlHost
import com.jetbrains.rdclient.services.IdeBackend
import com.jetbrains.rider.completion.matchWithPrefix
import kotlin.math.max
import kotlin.math.min

abstract class FrontendLiveTemplateHost(val project: Project) : LifetimedService() {
  val suppressor: Suppressor = Suppressor()
  /**
   * Fired by executeTemplate after the template is built and before it starts, with the range's
   * original text, the generated template text and the variables.
   */
  val onExecuted: Signal<FrontendLiveTemplateExecutionData> = Signal()

  fun executeTemplate(templateInteractiveModel: LiveTemplateInteractiveModel, backend: IdeBackend) {

    val initialData = templateInteractiveModel.initialDataModel
    if (LOG.isTraceEnabled) {
      LOG.trace("Executing template... TextControl is " + initialData.textControl.toDebugString() + ".")
    }

    val templateManager = TemplateManager.getInstance(project)

    val textControlHost = FrontendTextControlHost.getInstance(project)
    val textControlId = initialData.textControl
    val variables = initialData.variables
    val editor = textControlHost.getEditor(textControlId)
                 ?: error("liveTemplate for unknown editor $textControlId")

    // All offsets below come from the backend, so a version mismatch throws before anything is
    // edited.
    validateVersion(editor, initialData)
    val caret = editor.caretModel.currentCaret.offset

    // With several carets the request is dropped without any edit.
    if (editor.caretModel.caretCount > 1) {
      LOG.trace("stop execute live template because editor has more than one caret")
      return
    }

    // A negative endOffset means the backend leaves the end mark at the caret.
    val requestedEnd = if (initialData.endOffset < 0) caret else initialData.endOffset
    // If the end lies strictly inside exactly one variable range, it moves to that range's end, so
    // $END$ never splits a variable: end 12 in range 10..15 becomes 15. Only each variable's first
    // containing range counts. When the end sits on a range border, or several variables contain
    // it, the requested end is kept.
    val insertAt = variables.mapNotNull { variable -> variable.ranges.firstOrNull { range -> requestedEnd > range.startOffset && requestedEnd < range.endOffset } }.singleOrNull()?.endOffset
                   ?: requestedEnd

    val range = computeTemplateRange(variables, editor, insertAt)
    val documentText = editor.document.text

    // The text being replaced is also passed to startTemplate as the selection text.
    val currentTemplateText = extractRangeText(documentText, range)
    val templateText = buildTemplateText(currentTemplateText, range.startOffset, variables, insertAt)

    val newTemplate = buildTemplate(editor, templateManager, templateText, variables, range, backend)

    if (LOG.isTraceEnabled) {
      LOG.trace("before executing template with text : '${newTemplate.templateText}'")
    }

    onExecuted.fire(FrontendLiveTemplateExecutionData(currentTemplateText, templateText, variables))
    startTemplate(newTemplate, editor, range, currentTemplateText, variables, initialData.templateHint, templateInteractiveModel)
  }

  /**
   * Fails with IllegalStateException when the document has no synchronizer and with
   * IllegalArgumentException when the local and backend versions differ; either one aborts
   * executeTemplate.
   */
  protected open fun validateVersion(editor: Editor, initialData: LiveTemplateInitialDataModel) {
    val ds = editor.document.getDocumentSynchronizer(project)

    check(ds != null) { "documentSynchronizer is null" }

    val localVersion = ds.version
    val remoteVersion = initialData.documentVersion

    require(localVersion == remoteVersion) { "localVersion(${localVersion}) != remoteVersion (${remoteVersion})" }
  }

  protected open fun startTemplate(
    template: Template,
    editor: Editor,
    templateRange: TextRange,
    currentTemplateText: String,
    variables: List<LiveTemplateVariableModel>,
    templateHint: TemplateHint,
    templateInteractiveModel: LiveTemplateInteractiveModel,
  ) {
    if (LOG.isTraceEnabled) {
      LOG.trace("do executing template with text : '${template.templateText}'")
    }
    // Markers are created before the template starts, so they keep tracking the dependent text
    // while template edits shift offsets.
    val dependentVariablesRanges = createDependentRangeMarkers(FrontendTextControlHost.getInstance(project), variables)
    val discardCompletionVariables = variables.filter(LiveTemplateVariableModel::isDiscardCompletion).map(LiveTemplateVariableModel::name)
    // Selecting exactly the range the template text was built from makes the started template
    // replace that text.
    editor.selectionModel.setSelection(templateRange.startOffset, templateRange.endOffset)
    TemplateManager.getInstance(project).startTemplate(editor, currentTemplateText, template)
    // The backend termination subscription and the state listener are both tied to this nested
    // lifetime.
    val lf = serviceLifetime.createNested()
    templateInteractiveModel.finishedFrontendBuild.set(true)
    // Terminated and Cancelled pass true to gotoEnd and other codes pass false. Nothing happens if
    // the template has already finished and the editor has no state.
    templateInteractiveModel.terminateTemplateFromBackend.advise(lf.lifetime) { code: TemplateTerminationType ->
      val mustGoToEnd = (code == TemplateTerminationType.Terminated || code == TemplateTerminationType.Cancelled)
      TemplateManagerImpl.getTemplateState(editor)?.gotoEnd(mustGoToEnd)
    }
    val state = TemplateManagerImpl.getTemplateState(editor) ?: error("cannot get template state from just created template")
    // Index 0 refers to the first template variable, the hotspot that is active right after start.
    FrontendLiveTemplateUtils.markEditorIfNamingHotspot(editor, state, discardCompletionVariables, 0)

    val editorListener = StartTemplateEditingAdapter(templateInteractiveModel, editor, lf, discardCompletionVariables, this, dependentVariablesRanges)
    state.addTemplateStateListener(editorListener)
  }

  /**
   * index is the position of a template variable, and a negative value means there is no current
   * variable. The value, or an empty string when there is none, replaces the whole marker range.
   * Because the marker follows edits, each call overwrites the previous copy.
   */
  internal fun syncDependentVariablesRanges(templateState: TemplateState,
                                            index: Int,
                                            dependentVariablesRangesMarkers: Map<String, RangeMarker>) {
    if (index < 0) {
      return
    }
    val currentVariable = templateState.template.variables[index]
    val variableValue = templateState.getVariableValue(currentVariable.name)
    if (!dependentVariablesRangesMarkers.containsKey(currentVariable.name)) {
      return
    }
    val dependentMarker = dependentVariablesRangesMarkers[currentVariable.name] ?: error("")
    WriteCommandAction.runWriteCommandAction(project, FrontendBundle.message("live.templates.sync.ranges"), null, {
      val document = dependentMarker.document
      document.replaceString(dependentMarker.startOffset, dependentMarker.endOffset, variableValue?.text ?: "")
    })
  }

  /**
   * Keys are sanitized names so they match the variable names in the template. LOG.assertTrue only
   * logs a missing document, and the !! that follows then throws.
   */
  private fun createDependentRangeMarkers(textControlHost: FrontendTextControlHost, variables: List<LiveTemplateVariableModel>): Map<String, RangeMarker> {
    val res = linkedMapOf<String, RangeMarker>()
    for (variable in variables) {
      for (range in variable.dependentRanges) {
        val document = textControlHost.getEditor(range.id)?.document
        LOG.assertTrue(document != null) {
          "Can't get document for ${range.id}"
        }
        val varName = variable.sanitizeVariableName()
        res[varName] = document!!.createRangeMarker(range.startOffset, range.endOffset)
      }
    }
    return res
  }

  private fun buildTemplate(editor: Editor,
                            templateManager: TemplateManager,
                            templateText: String,
                            variables: List<LiveTemplateVariableModel>,
                            templateRange: TextRange,
                            backend: IdeBackend): Template {
    val newTemplate = templateManager.createTemplate("", "", templateText)
    // Without indentation the inserted text stays exactly as read from the document, so the
    // variable offsets still line up.
    newTemplate.isToIndent = false
    val variableToMacro = mutableMapOf<String, FrontendLiveTemplateMacroExpression>()
    variables.forEachIndexed { index, variable ->
      val macro = createMacroExpression(variable, editor, variables, backend, index)
      // The same macro serves as both the expression and the default value.
      newTemplate.addVariable(variable.sanitizeVariableName(), macro, macro, variable.isStopAt, variable.isSkipOnStart)
      variableToMacro[variable.name] = macro
    }

    // Each macro receives the map of all macros, keyed by raw name, only after every macro exists,
    // so any macro can look up the others.
    val replacement: Map<String, FrontendLiveTemplateMacroExpression> = variableToMacro.toMap()
    for (macroExpression in replacement.values) {
      macroExpression.macroExpressions = replacement
    }
    syncWithCaret(newTemplate, editor, templateRange.startOffset, variables)
    return newTemplate
  }

  private fun createMacroExpression(
    variable: LiveTemplateVariableModel,
    editor: Editor,
    variables: List<LiveTemplateVariableModel>,
    backend: IdeBackend,
    index: Int,
  ): FrontendLiveTemplateMacroExpression {
    val relatedLookupFocusDegree = variable.focusBehaviour.matchWithPrefix(LookupFocusDegree.SEMI_FOCUSED, "")
    val lookupElements = variable.lookupItems.map { item -> createLookupElement(item, editor) }.toTypedArray()
    val backendLookupLogic = if (useBackendLookup()) LiveTemplateBackendLookupLogic(backend, FrontendLiveTemplateSnapshotBuilder(editor, variables), editor) else null
    return FrontendLiveTemplateMacroExpression(variable, project, editor, variable.macro, lookupElements, index, backendLookupLogic, relatedLookupFocusDegree)
  }

  protected open fun useBackendLookup(): Boolean = true

  private fun createLookupElement(item: String, editor: Editor): LookupElement {
    return FrontendLiveTemplateLookupItem(item, null, editor)
  }

  /**
   * Makes the segment under the caret primary. Each segment is assumed to hold the first
   * variable's current value. Example: start 10, segment offsets 0 and 4, value "ab" and caret 17.
   * Segment 0 spans 10..12 and clamping gives 12, which is not the caret. Segment 1 starts at
   * 2+10+4=16 and spans 16..18, so it contains 17 and becomes primary. If no segment matches, the
   * default stays.
   */
  protected open fun syncWithCaret(newTemplate: Template, editor: Editor, templateStartOffset: Int, variables: List<LiveTemplateVariableModel>) {
    val firstVariable = variables.firstOrNull() ?: return
    if (newTemplate !is TemplateImpl) return
    val currentCaret = editor.caretModel.offset
    val segmentLength = firstVariable.currentValue.length
    var shift = 0
    repeat(newTemplate.segmentsCount) {
      val segmentStart = shift + templateStartOffset + newTemplate.getSegmentOffset(it)
      val caretOffset = currentCaret.coerceIn(segmentStart, segmentStart + segmentLength)
      if (caretOffset == currentCaret) {
        newTemplate.setPrimarySegment(it)
        return
      }
      shift += segmentLength
    }
  }

  private fun computeTemplateRange(
    variables: List<LiveTemplateVariableModel>,
    editor: Editor,
    caret: Int,
  ): TextRange {
    // Example: ranges 10..15 and 20..25 with caret 30 give 10..30. With no variables the range
    // collapses to caret..caret.
    val startOffset = min(caret, variables.flatMap { it.ranges.map { it.startOffset } }.minOrNull() ?: Int.MAX_VALUE)
    val endOffset = max(caret, variables.flatMap { it.ranges.map { it.endOffset } }.maxOrNull() ?: Int.MIN_VALUE)

    // A bound that falls inside a collapsed fold is widened to the fold's edge, so the selection
    // never cuts a folded region.
    val startRegion = editor.foldingModel.getCollapsedRegionAtOffset(startOffset)
    val endRegion = editor.foldingModel.getCollapsedRegionAtOffset(endOffset)
    val range =  TextRange(
      if (startRegion != null && startRegion.startOffset < startOffset)
        startRegion.startOffset
      else startOffset,
      if (endRegion != null && endRegion.endOffset > endOffset)
        endRegion.endOffset
      else endOffset)
    return range
  }

  private fun buildTemplateText(
    text: String,
    offset: Int,
    variables: List<LiveTemplateVariableModel>,
    endOffset: Int,
  ): String {
    val builder = StringBuilder(text)

    // hide literal dollar signs so they are not taken for template variables, then escape them afterwards
    builder.replaceAllOccurrences("\$", "\u0000")

    // Replacements arrive ordered from the back of the text, so each one leaves the offsets of the
    // rest unchanged.
    for (replacement in buildRollbackReplacements(offset, variables, endOffset)) {
      builder.replace(replacement.start, replacement.end, replacement.str)
    }

    builder.replaceAllOccurrences("\u0000", "\$\$")

    return builder.toString()
  }

  private fun buildRollbackReplacements(
    offset: Int,
    variables: List<LiveTemplateVariableModel>,
    endOffset: Int,
  ): List<Replacement> {
    // Offsets are made relative to the range start, because the text being rewritten begins there.
    val replacementList = mutableListOf(Replacement(endOffset - offset, endOffset - offset, "\$END\$"))

    for (variable in variables) {
      for (range in variable.ranges) {
        val name = variable.sanitizeVariableName()
        replacementList.add(Replacement(range.startOffset - offset, range.endOffset - offset, "\$$name\$"))
      }
    }

    // at one start the variable's range goes in before the end mark, so the mark stays in front of it
    return replacementList.sortedWith(compareByDescending<Replacement> { it.start }.thenByDescending { it.end })
  }

  /**
   * Keeps only letters, digits and underscores, so "my-var" becomes "myvar".
   */
  private fun LiveTemplateVariableModel.sanitizeVariableName() = name.filter { it.isLetterOrDigit() || it == '_' }

  private fun extractRangeText(text: String, range: TextRange): String {
    return text.substring(range.startOffset, range.endOffset)
  }

  private fun StringBuilder.replaceAllOccurrences(from: String, to: String) {
    var index = indexOf(from)
    while (index != -1) {
      replace(index, index + from.length, to)
      index = indexOf(from, index + to.length)
    }
  }

  private data class Replacement(val start: Int, val end: Int, val str: String)

  companion object {
    private val LOG = Logger.getInstance(FrontendLiveTemplateHost::class.java)
  }
}
