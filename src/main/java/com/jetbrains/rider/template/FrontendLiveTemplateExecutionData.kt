/*
 * Renders a live template's current text, rolled text and variables as a plain-text report framed
 * by header lines. toFormattedText fills a fresh buffer through appendReport, which writes each
 * variable with its zero-based index and current value and, when the variable has a named macro,
 * that macro's names and arguments.
 */
package com.jetbrains.rider.template

import com.jetbrains.rd.ide.model.LiveTemplateMacroModel
import com.jetbrains.rd.ide.model.LiveTemplateVariableModel
import com.jetbrains.rdclient.RiderOnly

@RiderOnly
class FrontendLiveTemplateExecutionData(
  private val  currentText :String,
  private val rolledText :String,
  private val variables : List<LiveTemplateVariableModel>

){
  fun toFormattedText(): String {
    val buffer = StringBuffer()
    appendReport(buffer)
    return buffer.toString()
  }

  private fun appendReport(buffer: StringBuffer) {
    buffer.appendLine("##### TemplateExecution #####")
    buffer.appendLine("## CurrentText ##")
    buffer.appendLine(currentText)
    buffer.appendLine("## RolledText  ##")
    buffer.appendLine(rolledText)
    buffer.appendLine("## Variables   ##")
    variables.forEachIndexed { index, variable ->
      appendVariable(buffer, variable, index)
    }
    buffer.appendLine("#############################")
  }

  private fun appendVariable(buffer: StringBuffer, variableModel: LiveTemplateVariableModel, index: Int) {
    buffer.appendLine("[$index] ${variableModel.name}")
    buffer.appendLine("  CurrentValue = ${variableModel.currentValue}")
    buffer.appendMacro(variableModel.macro)
  }

  private fun StringBuffer.appendMacro(macroModel: LiveTemplateMacroModel) {
    // A macro with an empty name gets no Macro block at all.
    if (macroModel.name != "") {
      // Keeps the part after the last dot, so a name such as "a.b.capitalize" prints as
      // "capitalize (a.b.capitalize)"; a name without a dot is printed whole both times.
      val macroShortName = macroModel.name.split('.').last()
      val argsValue = macroModel.args.joinToString(", ")
      appendLine("  Macro:")
      appendLine("    Name = $macroShortName (${macroModel.name})")
      appendLine("    Args = [$argsValue]")
    }
  }
}
