// Stand-in backend's answers for actions at the caret of an editor the front end names: quick documentation of the word
// there (the declaration at the caret, else the line that declares it in the type at the caret, else in the solution's C# files, and the summary of the /// comment above it), parameter info
// of the call the caret is in (the parameter lists of the methods of its name declared in the solution's C# files), a live template
// over the word's places in the document, whose variable's choices are the words of the document that begin with its value's first
// letter, and Copy Reference (the fully qualified name of the type or member at the caret, put on the front end's clipboard).
package com.jetbrains.rd.backend

import com.jetbrains.rd.framework.impl.RdCall
import com.jetbrains.rd.ide.model.ActionExecuteRequest
import com.jetbrains.rd.ide.model.DocumentVersion
import com.jetbrains.rd.ide.model.FocusBehaviour
import com.jetbrains.rd.ide.model.LiveTemplateInitialDataModel
import com.jetbrains.rd.ide.model.LiveTemplateInteractiveModel
import com.jetbrains.rd.ide.model.LiveTemplateLookupItemModel
import com.jetbrains.rd.ide.model.LiveTemplateLookupItemsModel
import com.jetbrains.rd.ide.model.LiveTemplateSnapshotModel
import com.jetbrains.rd.ide.model.LiveTemplateMacroModel
import com.jetbrains.rd.ide.model.LiveTemplateVariableModel
import com.jetbrains.rd.ide.model.LiveTemplateVariableRangeModel
import com.jetbrains.rd.ide.model.ParameterInfoSession
import com.jetbrains.rd.ide.model.ParameterInfoSignature
import com.jetbrains.rd.ide.model.parameterInfoHostModel
import com.jetbrains.rd.ide.model.QuickDocElementInfo
import com.jetbrains.rd.ide.model.QuickDocSession
import com.jetbrains.rd.ide.model.RdTextBufferDocumentModel
import com.jetbrains.rd.ide.model.Solution
import com.jetbrains.rd.ide.model.TemplateHint
import com.jetbrains.rd.ide.model.TextControlId
import com.jetbrains.rd.ide.model.documentsOperationModel
import com.jetbrains.rd.ide.model.liveTemplateHost
import com.jetbrains.rd.ide.model.quickDocHostModel
import com.jetbrains.rider.model.riderDocumentModel
import com.jetbrains.rd.ide.model.solutionModel
import com.jetbrains.resharper.model.RdTextRange
import com.jetbrains.rider.model.servicesUtils
import java.io.File
import java.util.concurrent.atomic.AtomicInteger

private val quickDocIds = AtomicInteger()
private val memberName = Regex("""(?<=[\w>\]?]\s{1,99})\w+(?=\s*(?:<[\w,\s]*>)?\s*[({;=])""")

/** The editor an action's data context names, its document's text and the word at its caret. */
private class AtCaret(val solutionId: Int, val solution: Solution, val textControl: TextControlId, val text: String, val word: MatchResult)

private fun Backend.atCaret(request: ActionExecuteRequest): AtCaret? {
  val entries = request.dataContext.associate { it.key to it.value }
  val (solutionId, solution) = protocol.solutionModel.solutions.entries.firstOrNull() ?: return null
  val textControl = protocol.documentsOperationModel.textControls.keys.firstOrNull { it.toString() == entries["TextControlId"] } ?: return null
  val text = documentText(textControl.documentId) ?: return null
  val caret = entries["CaretOffset"]?.toIntOrNull() ?: return null
  val word = Regex("\\w+").findAll(text).firstOrNull { caret in it.range.first..it.range.last + 1 } ?: return null
  return AtCaret(solutionId, solution, textControl, text, word)
}

/**
 * Opens a documentation session for the word at the caret: its declaration there, else where the type at the caret, else the solution's C# files, declare it
 * (at a call, an overload the call's arguments fit first), else that they do not.
 */
fun Backend.showQuickDoc(request: ActionExecuteRequest) {
  val at = atCaret(request) ?: return log("quick documentation: no word at the caret")
  val name = at.word.value
  val declares = Regex("""\b(?!(?:new|return|using|await|throw|else|case|in|is|as|out|ref)\b)[\w<>\[\]?]+\s+${Regex.escape(name)}\b\s*(?:[(){};=:<]|$)""")
  // the line declaring it and the /// block just above it, rendered as the editor renders it
  fun declaration(path: String, lines: List<String>, index: Int): String {
    val doc = lines.subList(0, index).takeLastWhile { it.trimStart().startsWith("///") }
    return "$path:${index + 1}: ${lines[index].trim()}" + if (doc.isEmpty()) "" else "\n${renderedDocComment(doc.joinToString("\n"))}"
  }
  // the C# files as goto reads them: the project model's now, an open document's text as in its editor
  val sources = projectFiles(at.solutionId, at.solution).filter { it.first.extension == "cs" }.map { (file, path) -> path to file }
  // the declaration at the caret, else the first in the type the caret is in (in the editor's text), else the first in the solution's files
  val text = at.text
  val lines = text.lines()
  val lineStarts = lines.runningFold(0) { start, line -> start + line.length + 1 }
  val caretType = enclosingType(text, at.word.range.first)
  val caretFile = at.solution.riderDocumentModel.documentInfo[at.textControl.documentId]?.path?.let { File(it).absoluteFile }
  val caretLine = lineStarts.indexOfLast { it <= at.word.range.first }
  // at a call, the overloads with as many parameters as it has arguments first
  val arguments = Regex("""\s*\(([^()]*)\)""").matchAt(text, at.word.range.last + 1)?.groupValues?.get(1)?.let(::commaItems)
  val parameters = Regex("""\b${Regex.escape(name)}\s*(?:<[^>]*>)?\s*\(([^()]*)\)""")
  fun fits(line: String) = arguments == null || parameters.find(line)?.groupValues?.get(1)?.let(::commaItems) == arguments
  val declaration = (sequenceOf(caretLine) + lines.indices.sortedBy { !fits(lines[it]) }).firstOrNull { caretType != null && declares.containsMatchIn(lines[it]) && enclosingType(text, lineStarts[it]) == caretType }
    ?.let { declaration(sources.firstOrNull { it.second.absoluteFile == caretFile }?.first ?: caretFile?.name.orEmpty(), lines, it) }
    ?: sources.firstNotNullOfOrNull { (path, file) ->
      val fileLines = textOf(file).lines()
      fileLines.indices.sortedBy { !fits(fileLines[it]) }.firstOrNull { declares.containsMatchIn(fileLines[it]) }?.let { declaration(path, fileLines, it) }
    }
  val sessions = at.solution.quickDocHostModel.quickDocSessions
  sessions.clear()
  sessions[quickDocIds.incrementAndGet()] = QuickDocSession(QuickDocElementInfo("$name — ${declaration ?: "not declared in the solution"}", null), at.textControl)
  log("quick documentation of $name: ${declaration ?: "no declaration"}")
}

/** Shows the signatures of the method whose call's parentheses hold the caret, with the parameter the caret is in. */
fun Backend.showParameterInfo(request: ActionExecuteRequest) {
  val entries = request.dataContext.associate { it.key to it.value }
  val solution = protocol.solutionModel.solutions.values.firstOrNull() ?: return
  val textControl = protocol.documentsOperationModel.textControls.keys.firstOrNull { it.toString() == entries["TextControlId"] } ?: return log("parameter info: no editor")
  val text = documentText(textControl.documentId) ?: return
  val caret = entries["CaretOffset"]?.toIntOrNull()?.coerceIn(0, text.length) ?: return
  // the innermost parenthesis open before the caret, and the commas at its level between it and the caret
  var depth = 0
  var commas = 0
  var open = -1
  for (i in caret - 1 downTo 0) {
    when (text[i]) {
      ')' -> depth++
      '(' -> if (depth == 0) { open = i; break } else depth--
      ',' -> if (depth == 0) commas++
      ';', '{', '}' -> break
    }
  }
  val name = Regex("(\\w+)\\s*$").find(text.substring(0, maxOf(open, 0)))?.groupValues?.get(1)
  if (open < 0 || name == null) return log("parameter info: the caret is in no call")
  // the methods of its name declared as goto finds them
  val signatures = (solutionSources() + text).flatMap { source -> declaredMethods(source).filter { it.groupValues[1] == name }.map { it.groupValues[2].trim() } }.distinct().map { list ->
    var at = 0
    ParameterInfoSignature(list, (if (list.isEmpty()) emptyList() else commaList(list)).map { parameter ->
      val start = at + parameter.length - parameter.trimStart().length
      at += parameter.length + 1
      RdTextRange(start, start + parameter.trim().length)
    })
  }
  if (signatures.isEmpty()) return log("parameter info: no method $name declared")
  solution.parameterInfoHostModel.show.fire(ParameterInfoSession(textControl, caret, signatures, commas))
  log("parameter info of $name: ${signatures.joinToString(" | ") { it.text }}, parameter ${commas + 1}")
}

/** Starts a template in the editor whose one variable is the word at the caret, at each of its places in the document. */
fun Backend.startLiveTemplate(request: ActionExecuteRequest) {
  val at = atCaret(request) ?: return log("live template: no word at the caret")
  // a template's version is a text buffer's (a patch-engine document's here is not the front end's until its patches come)
  val buffer = (protocol.documentsOperationModel.documents[at.textControl.documentId] as? RdTextBufferDocumentModel)?.text ?: return log("live template: no text buffer")
  val ranges = Regex("\\b${Regex.escape(at.word.value)}\\b").findAll(at.text).map { LiveTemplateVariableRangeModel(it.range.first, it.range.last + 1) }.toList()
  val variable = LiveTemplateVariableModel("name", at.word.value, true, false, false, ranges, emptyList(), LiveTemplateMacroModel("", emptyList()), emptyList(), FocusBehaviour.Hard)
  val template = LiveTemplateInteractiveModel(LiveTemplateInitialDataModel(at.textControl, listOf(variable), -1, DocumentVersion(buffer.bufferVersion), TemplateHint.None))
  val templates = at.solution.liveTemplateHost.templates
  templates.add(template)
  template.frontendTemplateTerminated.advise(lifetime) { how -> log("live template over ${at.word.value}: $how"); templates.remove(template) }
  log("live template over ${at.word.value} at ${ranges.size} places")
}

/** Answers the choices of a template's variable: the words of its document that begin with the letter its value begins with. */
fun Backend.openTemplateSolution(solution: Solution) = (solution.liveTemplateHost.requestLookupItems as RdCall<LiveTemplateSnapshotModel, LiveTemplateLookupItemsModel>).set { snapshot ->
  val value = snapshot.variables.getOrNull(snapshot.currentVariableIndex)?.currentValue.orEmpty()
  val text = documentText(snapshot.textControlId.documentId).orEmpty()
  val words = Regex("\\w+").findAll(text).map { it.value }.filter { value.isNotEmpty() && it.startsWith(value.take(1), ignoreCase = true) }.distinct().sorted().toList()
  log("live template choices for '$value': $words")
  LiveTemplateLookupItemsModel(words.map { LiveTemplateLookupItemModel(it, null) })
}

/**
 * Copy Reference: the fully qualified name of the innermost type declared around the caret (its file's namespace, its outer types, then its name, as goto
 * names it; at a member's declaration or in its body, then the member's) goes to the front end's clipboard.
 */
fun Backend.copyFqn(request: ActionExecuteRequest) {
  val at = atCaret(request) ?: return log("copy reference: no word at the caret")
  val text = at.text
  val type = typeAt(text, at.word.range.first, containing = true) ?: return log("copy reference: no type at the caret")
  // on a member's name right in the type's braces (after its type, before its parameters, accessors, value or end), the member's after the type's;
  // in a method's body (a block of the type's own), the method's
  val open = type.range.last - type.body.length - 1
  val member = at.word.value.takeIf { at.word.range.first > open && memberName.matchesAt(text, at.word.range.first) &&
    text.substring(open + 1, at.word.range.first).let { before -> before.count { it == '{' } == before.count { it == '}' } } }
    ?: crumbsAt(text, at.word.range.first).lastOrNull()?.takeIf { it.first.endsWith("()") && it.second.first > open }?.first?.removeSuffix("()")
  val reference = listOfNotNull(qualifiedTypeName(text, open, type.name), member).joinToString(".")
  protocol.servicesUtils.setTextToClipboard.fire(reference)
  log("copied reference $reference")
}
