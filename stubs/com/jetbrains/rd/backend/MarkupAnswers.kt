// Stand-in for the backend's highlighting of open documents: plain markup found in the document's text, no analysis; the menu of its hints.
package com.jetbrains.rd.backend

import com.jetbrains.ide.model.popups.RdDefaultPopupWindowContext
import com.jetbrains.ide.model.popups.RdPopupMenuModel
import com.jetbrains.ide.model.popups.RdPopupMenuModelItem
import com.jetbrains.ide.model.popups.RdPopupMenuModelItems
import com.jetbrains.rd.ide.model.BackendDaemonStateEnum
import com.jetbrains.rd.ide.model.FoldingHighlighterModel
import com.jetbrains.rd.ide.model.HighlighterModel
import com.jetbrains.rd.ide.model.HintInlayHighlighterModel
import com.jetbrains.rd.ide.model.NotificationPanelModel
import com.jetbrains.rd.ide.model.PlainHighlighterModel
import com.jetbrains.rd.ide.model.RdMarkupModel
import com.jetbrains.rd.ide.model.RdTextBufferDocumentModel
import com.jetbrains.rd.ide.model.documentsOperationModel
import com.jetbrains.rd.ide.model.settingsModel
import com.jetbrains.rd.ide.model.solutionModel
import com.jetbrains.rider.model.EnsureHighlightersAreProcessedArgs
import com.jetbrains.rider.model.StickyScrollHighlighterModel
import com.jetbrains.rider.model.VirtualFormattingHighlighterModel
import com.jetbrains.rider.model.riderDaemonSynchronizationModel
import com.jetbrains.rider.daemon.generated.ReSharperAttributesIds
import com.jetbrains.rd.util.lifetime.isAlive
import java.io.File

/** Each document the front end opens gets its markup, made again from its text after each change (the front end's or its own). */
fun Backend.bindMarkup() {
  val model = protocol.documentsOperationModel
  // the parameter names whose hints the user hid, and the markup of each open document made again when one is hidden
  val hiddenHints = java.util.concurrent.ConcurrentHashMap.newKeySet<String>()
  val updates = java.util.concurrent.ConcurrentHashMap<Any, () -> Unit>()
  model.documents.view(lifetime) { documentLifetime, id, document ->
    val text = (document as? RdTextBufferDocumentModel)?.text
    val markup = RdMarkupModel()
    model.markups[id] = markup
    documentLifetime.onTermination { model.markups.remove(id) }
    val settings = protocol.settingsModel
    fun update() {
      markup.highlighters.clear()
      val sources = solutionSources()
      // made of a text buffer's text at its version now: the front end places them where that text has moved to since
      val version = text?.let { com.jetbrains.rd.ide.model.DocumentVersion(it.bufferVersion) }
      val current = documentText(id).orEmpty()
      // the front end's switches: rainbow colours for C#, inlay hints
      val found = markupOf(current, sources, settings.rainbowOnLanguages.valueOrNull.orEmpty().split(", ").contains("C#"),
                           settings.inlayHintsEnabled.valueOrNull != false)
        .filter { it !is HintInlayHighlighterModel || it.text.removeSuffix(":") !in hiddenHints }
      // and the typos of its comments and strings (SpellingAnswers.kt)
      (found + spellingOf(current, sources, found.size + 1L)).forEach { it.textBufferVersion = version; markup.highlighters[it.id] = it }
    }
    update()
    updates[id] = ::update
    documentLifetime.onTermination { updates.remove(id) }
    // the markup sent, the document's analysis is done
    markup.daemon.state.set(BackendDaemonStateEnum.UP_TO_DATE)
    // after each change, the front end's and this backend's own (a refactoring's), once that has gone to the front end
    text?.historyChanged?.advise(documentLifetime) { protocol.scheduler.queue { if (documentLifetime.isAlive) update() } }
    // a patch-engine document's, once a patch (a request's, or the front end's state) has brought its text here
    patchEngineCopies[this]?.documentChanged?.advise(documentLifetime) { if (it == id) protocol.scheduler.queue { if (documentLifetime.isAlive) update() } }
    settings.rainbowOnLanguages.change.advise(documentLifetime) { update() }
    settings.inlayHintsEnabled.change.advise(documentLifetime) { update() }
    // a hint's menu: hide hints of its parameter (in every open document from then on); its quick action (a left click) is logged
    val hint = { highlighterId: Long -> markup.highlighters[highlighterId] as? HintInlayHighlighterModel }
    markup.interaction.inlayHintQuickActionRequested.advise(documentLifetime) { log("inlay hint ${hint(it)?.text} clicked in $id") }
    markup.interaction.inlayHintPopupRequested.advise(documentLifetime) { highlighterId ->
      val name = hint(highlighterId)?.text?.removeSuffix(":") ?: return@advise
      val menu = RdPopupMenuModel(RdDefaultPopupWindowContext())
      menu.items.set(RdPopupMenuModelItems(1, listOf(RdPopupMenuModelItem(0, "Hide hints for '$name'"))))
      menu.executeItem.set { _ ->
        hiddenHints.add(name)
        log("inlay hints for '$name' hidden")
        updates.values.forEach { it() }
      }
      menu.isPrepared.set(true)
      markup.interaction.inlayHintPopup.set(menu)
    }
  }
  // once an editor shows a document, the backend waits until the front end has shown the markup there
  model.textControls.view(lifetime) { _, id, control ->
    // a C# file in no project's folder gets a panel above its editor
    val file = documentPath(id.documentId)?.let { File(it).absoluteFile }?.takeIf { it.name.endsWith(".cs") }
    if (file != null && openSolutions.values.none { s -> s.projects.any { file.startsWith(it.projectFile.absoluteFile.parentFile) } })
      control.getNotificationPanels()!![1] = NotificationPanelModel("${file.name} is not part of any project of the solution", emptyArray())
    protocol.solutionModel.solutions.values.firstOrNull()?.riderDaemonSynchronizationModel?.ensureHighlightersAreProcessed
      ?.start(EnsureHighlightersAreProcessedArgs(null, id))?.result?.advise(lifetime) { log("markup shown in editor ${id.tabIndex} of ${id.documentId}: $it") }
  }
}

/** The C# files of the open solutions, those of their project models now (as goto reads them), and their texts (an open document's as in its editor). */
fun Backend.solutionFiles() = protocol.solutionModel.solutions.entries.flatMap { (id, solution) -> projectFiles(id, solution) }.map { it.first }.filter { it.extension == "cs" }

fun Backend.solutionSources() = solutionFiles().map { textOf(it) }

/** A /// block's text as rendered: its <summary> text (or all its text), tags and line breaks left out. */
fun renderedDocComment(block: String): String {
  val body = block.lines().joinToString(" ") { it.trim().removePrefix("///") }
  return (Regex("<summary>(.*?)</summary>").find(body)?.groupValues?.get(1) ?: body).replace(Regex("<[^>]*>|\\s+"), " ").trim()
}

private val typeName = Regex("""\b(?:class|interface|struct|enum)\s+(\w+)""")
private val region = Regex("""#region\b([^\n]*)[\s\S]*?#endregion\b[^\n]*""")
private val literal = Regex("""\s*("|'|\d|true\b|false\b|null\b)""")
private val extraSpaces = Regex("""(?<=\S) {2,}(?=\S)""")
private val statementHeader = Regex("""^(?:}\s*)?(?:else\s+)?(?:if|for|foreach|while|switch|catch|using|lock|fixed)\s*\(""")
private val docComment = Regex("""///[^\n]*(?:\n[ \t]*///[^\n]*)*""")
private val localVariable = Regex("""\bvar\s+(\w+)\s*=""")

/** The items of a comma list (a call's arguments, a declaration's parameters) as written; a comma in a string or character literal separates none. */
fun commaList(list: String): List<String> {
  val items = ArrayList<String>()
  var quote: Char? = null
  var start = 0
  var i = 0
  while (i < list.length) {
    val c = list[i]
    when {
      quote != null && c == '\\' -> i++
      quote != null -> if (c == quote) quote = null
      c == '"' || c == '\'' -> quote = c
      c == ',' -> { items += list.substring(start, i); start = i + 1 }
    }
    i++
  }
  return items + list.substring(start)
}

/** The number of items of a comma list (a call's arguments, a declaration's parameters); none in a blank one. */
fun commaItems(list: String): Int = commaList(list).count { it.isNotBlank() }

/** The names of a declaration's parameters: each one's last word before its default value. */
private fun parameterNames(list: String): List<String> = commaList(list).map { it.substringBefore('=').trim().substringAfterLast(' ') }.filter { it.isNotEmpty() }

/**
 * The markup of [text]: declared type names coloured; a fold of each brace block over several lines (a method's body as one)
 * and of each #region (shown as its name); each /// block as a rendered doc comment; spaces between words as one; a parameter-name hint
 * before each literal argument of a call to a method declared in [text] or in [sources] (its overload the call's arguments fit; with [hints]); with [rainbow], each
 * parameter and local variable in a rainbow colour of its own, wherever its name stands.
 */
fun markupOf(text: String, sources: List<String>, rainbow: Boolean = false, hints: Boolean = true): List<HighlighterModel> {
  val result = ArrayList<HighlighterModel>()
  fun id() = result.size + 1L
  typeName.findAll(text).forEach { result += PlainHighlighterModel(id(), it.groups[1]!!.range.first, it.groups[1]!!.range.last + 1, ReSharperAttributesIds.CLASS_IDENTIFIER) }
  if (rainbow) {
    val names = (declaredMethods(text).flatMap { m -> parameterNames(m.groupValues[2]) } +
                 localVariable.findAll(text).map { it.groupValues[1] }).filter { it.isNotEmpty() }.distinct().toList()
    names.forEachIndexed { i, name ->
      Regex("\\b${Regex.escape(name)}\\b").findAll(text).forEach { result += PlainHighlighterModel(id(), it.range.first, it.range.last + 1, "ReSharper.RAINBOW_SHARP$i") }
    }
  }
  val open = ArrayDeque<Int>()
  text.forEachIndexed { i, c ->
    if (c == '{') open.addLast(i)
    else if (c == '}' && open.isNotEmpty()) open.removeLast().let {
      val lineStart = text.lastIndexOf('\n', text.substring(0, it).trimEnd().length - 1) + 1
      val header = text.substring(lineStart, it).trim()
      // a method's body (after its parameter list, not after a statement's condition such as catch (...)) folds as a method
      val kind = if (header.endsWith(')') && !statementHeader.containsMatchIn(header)) ReSharperAttributesIds.METHODS_FOLDING else ReSharperAttributesIds.DEFAULT_FOLDING
      if ('\n' !in text.substring(it, i)) return@let
      result += FoldingHighlighterModel(id(), it, i + 1, kind, "{...}")
      // a type's or method's block sticks at its header's line
      if (kind == ReSharperAttributesIds.METHODS_FOLDING || typeName.containsMatchIn(header)) result += StickyScrollHighlighterModel(id(), lineStart, i + 1, header)
    }
  }
  // a /// block is rendered as its <summary> text (or all its text)
  docComment.findAll(text).forEach { c ->
    result += FoldingHighlighterModel(id(), c.range.first, c.range.last + 1, ReSharperAttributesIds.DOC_COMMENTS_FOLDING, renderedDocComment(c.value), isInlineDoc = true)
  }
  // spaces between a line's words are shown as one (virtual formatting)
  extraSpaces.findAll(text).forEach { result += VirtualFormattingHighlighterModel(id(), it.range.first, it.range.last + 1, 1, null) }
  region.findAll(text).forEach { result += FoldingHighlighterModel(id(), it.range.first, it.range.last + 1, ReSharperAttributesIds.PREPROCESSOR_REGIONS_FOLDING, it.groupValues[1].trim()) }
  val parameters = (sources + text).flatMap { declaredMethods(it) }.groupBy({ it.groupValues[1] }, { parameterNames(it.groupValues[2]) })
  if (hints) for ((method, overloads) in parameters) Regex("""\b$method\s*\(([^()]*)\)""").findAll(text).forEach { call ->
    // the overload with as many parameters as the call has arguments, else the last declared
    val arguments = commaItems(call.groupValues[1])
    val names = overloads.firstOrNull { it.size == arguments } ?: overloads.last()
    var offset = call.groups[1]!!.range.first
    commaList(call.groupValues[1]).forEachIndexed { i, argument ->
      if (i < names.size && names[i].isNotEmpty() && literal.matchesAt(argument, 0))
        result += HintInlayHighlighterModel(id(), offset + argument.length - argument.trimStart().length, ReSharperAttributesIds.PARAMETER_NAME_HINT, "${names[i]}:")
      offset += argument.length + 1
    }
  }
  return result
}
