// Stand-in backend's C# code style: the formatting options it keeps in its storage (read from the solution's C# files when it opens: the indent style and size, the longest line as the wrap limit), the code style pages those options are on (told to the front end on the solution's code style model), each page's options when the settings dialog asks for it, and the values the dialog saves put in its storage; the indents of each C# file's editor (its text control's indent options), set from the options kept and again after a save.
package com.jetbrains.rd.backend

import com.jetbrains.rd.ide.model.CodeStyleEnumOption
import com.jetbrains.rd.ide.model.CodeStyleGroupOption
import com.jetbrains.rd.ide.model.CodeStyleNumericOption
import com.jetbrains.rd.ide.model.CodeStyleOptionBase
import com.jetbrains.rd.ide.model.RdFileDocumentId
import com.jetbrains.rd.ide.model.RdIndentOptions
import com.jetbrains.rd.ide.model.Solution
import com.jetbrains.rd.ide.model.TextControlId
import com.jetbrains.rd.ide.model.TextControlModel
import com.jetbrains.rd.ide.model.codeStyleSettingsModel
import com.jetbrains.rd.ide.model.documentsOperationModel
import com.jetbrains.rd.ide.model.solutionModel
import com.jetbrains.rider.model.CodeStylePageContent
import com.jetbrains.rider.model.EnumWithValue
import com.jetbrains.rider.model.OptionsDialog
import com.jetbrains.rider.model.OptionsPageInfo
import com.jetbrains.rider.model.PageId
import com.jetbrains.rider.model.RdFrontendDocumentId
import com.jetbrains.rider.model.riderDocumentModel
import java.util.concurrent.ConcurrentHashMap

/** Where the C# formatting options are kept in the storage. */
const val CSHARP_FORMAT_KEY = "/Default/CodeStyle/CodeFormatting/CSharpFormat/"

/** The code style pages (id, title) and the formatting options (by name) each shows. */
private val formattingPages = listOf(
  Triple("CSharpTabsIndents", "Tabs and Indents", listOf("INDENT_STYLE", "INDENT_SIZE")),
  Triple("CSharpLineBreaks", "Line Breaks and Wrapping", listOf("WRAP_LIMIT")))

/** The formatting options kept, by name: the indent style (0 tabs, 1 spaces), the indent size, the wrap limit. */
val codeStyleStorage = ConcurrentHashMap<String, Int>()

/** Keeps the formatting of the solution's C# files and tells the front end the pages of the options kept. */
fun Backend.openCodeStyleSolution(loaded: SolutionOnDisk, solution: Solution) {
  val lines = loaded.projects.flatMap { it.sourceFiles() }.filter { it.isFile }.flatMap { it.readLines() }
  val indents = lines.map { it.takeWhile(Char::isWhitespace) }.filter { it.isNotEmpty() }
  codeStyleStorage["INDENT_STYLE"] = if (indents.any { it.startsWith('\t') }) 0 else 1
  codeStyleStorage["INDENT_SIZE"] = indents.minOfOrNull { it.length }?.coerceIn(1, 16) ?: 4
  codeStyleStorage["WRAP_LIMIT"] = lines.maxOfOrNull { it.length }?.coerceIn(40, 400) ?: 120
  formattingPages.forEach { (id, title, _) -> solution.codeStyleSettingsModel.pages[id] = title }
  log("code style: pages " + formattingPages.joinToString { it.second } + "; " + codeStyleStorage.entries.joinToString { "${it.key} = ${it.value}" })
  protocol.documentsOperationModel.textControls.view(lifetime) { _, id, control -> setIndents(id, control) }
}

/** Gives the editor [control] of a C# file the indents of the options kept (the tab width, which they do not hold, left unsaid). */
private fun Backend.setIndents(control: TextControlId, model: TextControlModel) {
  val id = control.documentId
  val path = (id as? RdFileDocumentId)?.filePath
    ?: (id as? RdFrontendDocumentId)?.let { d -> protocol.solutionModel.solutions.values.firstNotNullOfOrNull { it.riderDocumentModel.documentInfo[d] }?.path }
  if (path?.endsWith(".cs") != true) return
  model.indentOptions.set(RdIndentOptions(null, codeStyleStorage["INDENT_SIZE"], codeStyleStorage["INDENT_STYLE"]?.let { it == 0 }, null, null))
}

private fun formattingOption(name: String): CodeStyleOptionBase = when (name) {
  "INDENT_STYLE" -> CodeStyleEnumOption(name, listOf(EnumWithValue(0, "Tabs"), EnumWithValue(1, "Spaces"))).apply { description = "Indent style"; value.set(codeStyleStorage.getValue(name)) }
  "INDENT_SIZE" -> CodeStyleNumericOption(name, 1, 16).apply { description = "Indent size"; value.set(codeStyleStorage.getValue(name)) }
  else -> CodeStyleNumericOption(name, 40, 400).apply { description = "Hard wrap at"; value.set(codeStyleStorage.getValue(name)) }
}

private fun CodeStyleOptionBase.valueOrNull(): Int? = (this as? CodeStyleEnumOption)?.value?.valueOrNull ?: (this as? CodeStyleNumericOption)?.value?.valueOrNull

/** Answers a code style page the dialog asks for with its options as kept; when the dialog saves, the values changed go to the storage. */
fun Backend.answerCodeStylePages(dialog: OptionsDialog) {
  val shown = ConcurrentHashMap<String, CodeStyleOptionBase>()
  dialog.loadedPages.view(lifetime) { _, (id, page) ->
    val (_, title, names) = formattingPages.firstOrNull { PageId(it.first) == id } ?: return@view
    val options = names.map { name -> shown.getOrPut(name) { formattingOption(name) } }
    page.body.set(OptionsPageInfo(CodeStylePageContent(listOf(CodeStyleGroupOption(id.id, options).apply { description = title }))))
  }
  fun saved(where: String) {
    val changed = shown.mapValues { it.value.valueOrNull() }.filter { (name, value) -> value != null && value != codeStyleStorage[name] }
    changed.forEach { (name, value) -> codeStyleStorage[name] = value!! }
    if (changed.isNotEmpty()) log("code style saved to $where: " + changed.entries.joinToString { "$CSHARP_FORMAT_KEY${it.key} = ${it.value}" })
    if (changed.isNotEmpty()) protocol.documentsOperationModel.textControls.forEach { (id, model) -> setIndents(id, model) }
  }
  dialog.save.advise(lifetime) { saved(dialog.layer?.displayName ?: "the solution") }
  dialog.saveTo.advise(lifetime) { saved(it.displayName) }
}
