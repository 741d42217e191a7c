/*
 * Supplies the value and lookup items of one live-template hotspot. calculateResult resolves the
 * value: once the user has typed text of their own into this hotspot while it is current, that
 * text wins; otherwise the value comes from the dependent expression named by the macro's first
 * argument, looked up in macroExpressions. That value then passes through the macro's text
 * transform, and a null result falls back to the initial value. Completion macros also schedule a
 * completion popup. Lookup items are the fixed items, or backend items when backendLogic exists
 * and there is at most one fixed item.
 */
package com.jetbrains.rider.template

import com.intellij.codeInsight.AutoPopupController
import com.intellij.codeInsight.completion.CompletionType
import com.intellij.codeInsight.lookup.LookupElement
import com.intellij.codeInsight.lookup.LookupFocusDegree
import com.intellij.codeInsight.template.Expression
import com.intellij.codeInsight.template.ExpressionContext
import com.intellij.codeInsight.template.Result
import com.intellij.codeInsight.template.TextResult
import com.intellij.codeInsight.template.impl.TemplateManagerImpl
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.text.StringUtil
import com.jetbrains.rd.ide.model.LiveTemplateMacroModel
import com.jetbrains.rd.ide.model.LiveTemplateVariableModel
import com.jetbrains.rdclient.RiderOnly
import com.jetbrains.rdclient.util.ReentrancyGuard
import java.util.logging.Logger

@RiderOnly
class FrontendLiveTemplateMacroExpression(
  val variable: LiveTemplateVariableModel,
  private val project: Project,
  private val editor: Editor,
  private val macro: LiveTemplateMacroModel,
  val items: Array<LookupElement>,
  private val index: Int,
  private val backendLogic: LiveTemplateBackendLookupLogic?,
  private val focusDegree: LookupFocusDegree
) : Expression() {
  /*
  Dependent variables.
   */
  var macroExpressions: Map<String, FrontendLiveTemplateMacroExpression>? = null

  /**
   * Wraps computeExpressionValue in evaluateValue; on re-entrant evaluation it is given
   * initialValue as the default raw value.
   */
  private val reentrancyGuard = ReentrancyGuard()

  /*
   Set once the user has typed their own value into this hotspot; from then on the typed text is used instead of the macro.
   */
  private var isEdited: Boolean = false

  private val name: String = variable.name
  // Value the variable had at creation; used as the fallback result.
  private val initialValue: String = variable.currentValue


  override fun calculateLookupItems(context: ExpressionContext?): Array<LookupElement> {
    if (backendLogic == null) {
      return items
    }

    // With several fixed items the backend is never consulted.
    if (items.size > 1) {
      return items;
    }

    // If the backend returns nothing, fall back to the original items without the current value.

    val lookupItems = backendLogic.calculateLookupItems(context)

    val possibleRdWierdness = !lookupItems.any()
    if (possibleRdWierdness) {
      return filterCurrentValueItems(items)
    }
    return lookupItems
  }

  /**
   * Compares against variable.currentValue as read at call time, not against the captured
   * initialValue.
   */
  private fun filterCurrentValueItems(items: Array<LookupElement>): Array<LookupElement> {
    return items.filterNot { it.lookupString == variable.currentValue }.toTypedArray()
  }


  override fun getLookupFocusDegree(): LookupFocusDegree = focusDegree

  /**
   * Each call may also schedule a completion popup, so the popup follows every recalculation of a
   * completion-macro hotspot.
   */
  override fun calculateResult(context: ExpressionContext?): Result {
    val calculatedResult = resolveValue(context)
    scheduleMacroCompletion()
    return TextResult(calculatedResult)
  }

  private fun resolveValue(context: ExpressionContext?): String {
    // Falls back to the initial value when evaluation yields nothing.
    return evaluateValue(context) ?: initialValue
  }

  private fun evaluateValue(context: ExpressionContext?): String? {
    // A null raw value (not edited and no resolvable argument) returns null without applying the
    // transform, so resolveValue uses initialValue.
    val rawValue = reentrancyGuard.executeWithDefaultValueOnReentrancy(initialValue) {
      computeExpressionValue(this, context)
    } ?: return null

    return applyMacroTransform(rawValue)
  }

  /**
   * Matches the template state's current variable number against this expression's index; the !!
   * requires the editor to have an active template state.
   */
  private fun isCurrentVariable(context: ExpressionContext?): Boolean {
    if (context == null) return false
    val editor = context.editor ?: return false
    val templateState = TemplateManagerImpl.getTemplateState(editor)!!
    return templateState.currentVariableNumber == index
  }

  /**
   * Returns an empty string when there is no editor, no segment for the variable, or no text.
   */
  private fun getVariableText(context: ExpressionContext?, variableName: String): String {
    val editor = context?.editor ?: return ""
    val templateState = TemplateManagerImpl.getTemplateState(editor)!!
    val segment = templateState.getVariableValue(variableName) ?: return ""
    return segment.text ?: ""
  }

  /**
   * Only the first argument is used; evaluating the named expression applies that expression's own
   * edit check and transform, so chains resolve recursively.
   */
  private fun resolveFromArgument(context: ExpressionContext?): String? {
    if (macro.args.isEmpty()) return null
    val argumentName = macro.args.first().value
    return macroExpressions?.get(argumentName)?.evaluateValue(context)
  }

  private fun applyMacroTransform(value: String): String = when (macro.name) {
    CapitalizeName -> StringUtil.capitalize(value)
    // With initialValue "nameof(Foo)" and value "Bar" the result is "nameof(Bar)"; otherwise it
    // becomes the quoted string "\"Bar\"".
    CSharpNameOfName -> if (initialValue.startsWith("nameof(")) "nameof($value)" else "\"$value\""
    DecapitalizeName -> StringUtil.decapitalize(value)
    // For example, "first name" becomes "first_name".
    SpacesToUnderstrokesName -> value.replace(' ', '_')
    else -> value
  }

  private fun scheduleMacroCompletion() {
    // Any other macro name schedules no popup.
    when (macro.name) {
      BasicCompletion -> showCompletionPopup(CompletionType.BASIC)
      SmartCompletion -> showCompletionPopup(CompletionType.SMART)
      TypeNameCompletion -> showCompletionPopup(CompletionType.CLASS_NAME)
    }
  }

  private fun showCompletionPopup(completionType: CompletionType) {
    val autoPopupController = AutoPopupController.getInstance(project)
    // Uses the editor given at construction, not the editor from the expression context.
    autoPopupController.scheduleAutoPopup(editor, completionType, null)
  }

  companion object {
    const val DecapitalizeName = "decapitalize"
    const val CapitalizeName = "capitalize"

    const val SpacesToUnderstrokesName = "spacesToUnderscores"
    const val CSharpNameOfName = "csharpNameOf"
    const val BasicCompletion = "complete"
    const val SmartCompletion = "completeSmart"
    const val TypeNameCompletion = "classNameComplete"

    private val logger = Logger.getLogger("FrontendLiveTemplateMacroExpression")

    /**
     * isEdited is sticky: it is set only when the text is non-empty, differs from initialValue and
     * this hotspot is current, and is never reset. For example, with initial value "name", typing
     * "id" while current makes every later call return the typed text, even after focus moves on.
     */
    private fun computeExpressionValue(expression: FrontendLiveTemplateMacroExpression, context: ExpressionContext?): String? {
      val textValue = expression.getVariableText(context, expression.name)
      if (textValue != "" && textValue != expression.initialValue && expression.isCurrentVariable(context)) {
        expression.isEdited = true
      }
      return if (expression.isEdited) textValue else expression.resolveFromArgument(context)
    }
  }
}
