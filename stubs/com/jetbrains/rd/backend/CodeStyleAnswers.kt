// Stand-in backend's C# code style: the formatting options it keeps in its storage (read from the solution's C# files when it opens: the indent style and size, the longest line as the wrap limit), the code style pages those options are on (told to the front end on the solution's code style model), each page's options when the settings dialog asks for it, and the values the dialog saves put in its storage; the C# naming page (each kind of symbol's rule, detected from the solution's names, kept and saved likewise); the indents of each C# file's editor (its text control's indent options), set from the options kept and again after a save.
package com.jetbrains.rd.backend

import com.jetbrains.rd.ide.model.CodeStyleEnumOption
import com.jetbrains.rd.ide.model.CodeStyleGroupOption
import com.jetbrains.rd.ide.model.CodeStyleNumericOption
import com.jetbrains.rd.ide.model.CodeStyleOptionBase
import com.jetbrains.rd.ide.model.RdIndentOptions
import com.jetbrains.rd.ide.model.Solution
import com.jetbrains.rd.ide.model.TextControlId
import com.jetbrains.rd.ide.model.TextControlModel
import com.jetbrains.rd.ide.model.codeStyleSettingsModel
import com.jetbrains.rd.ide.model.documentsOperationModel
import com.jetbrains.rider.model.CodeStylePageContent
import com.jetbrains.rider.model.EnumWithValue
import com.jetbrains.rider.model.NamingPageContent
import com.jetbrains.rider.model.NamingPolicy
import com.jetbrains.rider.model.NamingRule
import com.jetbrains.rider.model.NamingRuleItem
import com.jetbrains.rider.model.NamingStyleKinds
import com.jetbrains.rider.model.StyleItemState
import com.jetbrains.rider.model.OptionsDialog
import com.jetbrains.rider.model.OptionsPageInfo
import com.jetbrains.rider.model.PageId
import java.util.concurrent.ConcurrentHashMap

/** Where the C# formatting options are kept in the storage. */
const val CSHARP_FORMAT_KEY = "/Default/CodeStyle/CodeFormatting/CSharpFormat/"

/** The code style pages (id, title) and the formatting options (by name) each shows. */
private val formattingPages = listOf(
  Triple("CSharpTabsIndents", "Tabs and Indents", listOf("INDENT_STYLE", "INDENT_SIZE")),
  Triple("CSharpLineBreaks", "Line Breaks and Wrapping", listOf("WRAP_LIMIT")))

/** The formatting options kept, by name: the indent style (0 tabs, 1 spaces), the indent size, the wrap limit. */
val codeStyleStorage = ConcurrentHashMap<String, Int>()

/** The naming page's id and where its rules are kept in the storage. */
private const val namingPageId = "CSharpNaming"
const val CSHARP_NAMING_KEY = "/Default/CodeStyle/CSharpNaming/"

/** The kinds of symbols the naming page has a rule for, with how their names are found in C# text. */
private val namedSymbols = linkedMapOf(
  "Types" to Regex("""\b(?:class|interface|struct|record|enum)\s+(\w+)"""),
  "Methods" to Regex("""^\s*(?:(?:public|private|protected|internal|static|virtual|override|abstract|async)\s+)*[\w<>\[\],.?]+\s+(\w+)\s*\([^()]*\)\s*(?:=>|\{|$)""", RegexOption.MULTILINE),
  "Private fields" to Regex("""^\s*private\s+(?:(?:static|readonly)\s+)*[\w<>\[\],.?]+\s+(\w+)\s*(?:;|=)""", RegexOption.MULTILINE),
  "Public fields" to Regex("""^\s*public\s+(?:(?:static|readonly)\s+)*[\w<>\[\],.?]+\s+(\w+)\s*(?:;|=)""", RegexOption.MULTILINE))

/** The naming rule kept for each kind of symbol, and whether it was detected from the solution's names. */
val namingStorage = ConcurrentHashMap<String, NamingPolicy>()
private val namingDetected = ConcurrentHashMap.newKeySet<String>()

/** The rule most of [names] follow: their common leading underscores as the prefix, and their casing. */
private fun detectedRule(names: List<String>): NamingRule {
  val prefix = names.map { it.takeWhile { c -> c == '_' } }.minByOrNull { it.length }.orEmpty()
  val kinds = names.map { it.removePrefix(prefix) }.filter { it.isNotEmpty() }.map { name ->
    when {
      '_' in name && name.none(Char::isLowerCase) -> NamingStyleKinds.AA_BB
      '_' in name -> NamingStyleKinds.aa_bb
      name[0].isUpperCase() -> NamingStyleKinds.AaBb
      else -> NamingStyleKinds.aaBb
    }
  }
  return NamingRule(kinds.groupingBy { it }.eachCount().maxByOrNull { it.value }?.key ?: NamingStyleKinds.AaBb, prefix, "")
}

/** A name following [rule], for the page's preview. */
private fun sampleName(rule: NamingRule) = rule.prefix + when (rule.kind) {
  NamingStyleKinds.AaBb -> "SampleName"
  NamingStyleKinds.aaBb -> "sampleName"
  NamingStyleKinds.AA_BB -> "SAMPLE_NAME"
  NamingStyleKinds.aa_bb -> "sample_name"
} + rule.suffix

/** Keeps the formatting of the solution's C# files and tells the front end the pages of the options kept. */
fun Backend.openCodeStyleSolution(loaded: SolutionOnDisk, solution: Solution) {
  val lines = loaded.projects.flatMap { it.sourceFiles() }.filter { it.isFile }.flatMap { it.readLines() }
  val indents = lines.map { it.takeWhile(Char::isWhitespace) }.filter { it.isNotEmpty() }
  codeStyleStorage["INDENT_STYLE"] = if (indents.any { it.startsWith('\t') }) 0 else 1
  codeStyleStorage["INDENT_SIZE"] = indents.minOfOrNull { it.length }?.coerceIn(1, 16) ?: 4
  codeStyleStorage["WRAP_LIMIT"] = lines.maxOfOrNull { it.length }?.coerceIn(40, 400) ?: 120
  val text = loaded.projects.flatMap { it.sourceFiles() }.filter { it.isFile }.joinToString("\n") { it.readText() }
  namedSymbols.forEach { (kind, regex) ->
    val names = regex.findAll(text).map { it.groupValues[1] }.filter { it !in setOf("if", "while", "for", "foreach", "switch", "catch", "using", "lock", "return", "new") }.toList()
    if (names.isNotEmpty()) namingDetected.add(kind)
    namingStorage[kind] = NamingPolicy(detectedRule(names), emptyList(), true)
  }
  formattingPages.forEach { (id, title, _) -> solution.codeStyleSettingsModel.pages[id] = title }
  solution.codeStyleSettingsModel.pages[namingPageId] = "Naming"
  log("code style: pages " + formattingPages.joinToString { it.second } + ", Naming; " + codeStyleStorage.entries.joinToString { "${it.key} = ${it.value}" } +
      "; naming " + namedSymbols.keys.joinToString { "$it = ${sampleName(namingStorage.getValue(it).rule)}" })
  protocol.documentsOperationModel.textControls.view(lifetime) { _, id, control -> setIndents(id, control) }
}

/** Gives the editor [control] of a C# file the indents of the options kept (the tab width, which they do not hold, left unsaid). */
private fun Backend.setIndents(control: TextControlId, model: TextControlModel) {
  val id = control.documentId
  val path = documentPath(id)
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
  // each rule's preview follows its policy as edited
  val rules = namedSymbols.keys.associateWith { kind -> NamingRuleItem(kind).apply { policy.advise(lifetime) { preview.set(sampleName(it.rule)) } } }
  dialog.loadedPages.view(lifetime) { _, (id, page) ->
    if (id == PageId(namingPageId)) return@view page.body.set(OptionsPageInfo(NamingPageContent(rules.map { (kind, item) ->
      val policy = namingStorage.getValue(kind)
      item.apply { this.policy.set(policy); state.set(StyleItemState.Unchanged); isAutoDetected.set(kind in namingDetected) }
    })))
    val (_, title, names) = formattingPages.firstOrNull { PageId(it.first) == id } ?: return@view
    val options = names.map { name -> shown.getOrPut(name) { formattingOption(name) } }
    page.body.set(OptionsPageInfo(CodeStylePageContent(listOf(CodeStyleGroupOption(id.id, options).apply { description = title }))))
  }
  fun saved(where: String) {
    val changed = shown.mapValues { it.value.valueOrNull() }.filter { (name, value) -> value != null && value != codeStyleStorage[name] }
    changed.forEach { (name, value) -> codeStyleStorage[name] = value!! }
    if (changed.isNotEmpty()) log("code style saved to $where: " + changed.entries.joinToString { "$CSHARP_FORMAT_KEY${it.key} = ${it.value}" })
    if (changed.isNotEmpty()) protocol.documentsOperationModel.textControls.forEach { (id, model) -> setIndents(id, model) }
    val renamed = rules.mapValues { it.value.policy.valueOrNull }.filter { (kind, policy) -> policy != null && policy != namingStorage[kind] }
    renamed.forEach { (kind, policy) -> namingStorage[kind] = policy!! }
    if (renamed.isNotEmpty()) log("naming saved to $where: " + renamed.entries.joinToString { "$CSHARP_NAMING_KEY${it.key} = ${sampleName(it.value!!.rule)}" })
  }
  dialog.save.advise(lifetime) { saved(dialog.layer?.displayName ?: "the solution") }
  dialog.saveTo.advise(lifetime) { saved(it.displayName) }
}
