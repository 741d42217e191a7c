// Stand-in for the backend's typing-session completion: it answers a text control's completion sessions with the
// words of the document itself that start with the session's prefix.
package com.jetbrains.rd.backend

import com.jetbrains.rd.framework.impl.RdTask
import com.jetbrains.rd.ide.model.AdvancedItemPresentation
import com.jetbrains.rd.ide.model.CompletionItem
import com.jetbrains.rd.ide.model.CompletionItemType
import com.jetbrains.rd.ide.model.CompletionList
import com.jetbrains.rd.ide.model.CompletionPresentationModel
import com.jetbrains.rd.ide.model.CompletionPresentationPart
import com.jetbrains.rd.ide.model.CompletionSessionModel
import com.jetbrains.rd.ide.model.CompletionTuple
import com.jetbrains.rd.ide.model.EffectStyle
import com.jetbrains.rd.ide.model.FocusBehaviour
import com.jetbrains.rd.ide.model.FontStyle
import com.jetbrains.rd.ide.model.LookupSummaryInfo
import com.jetbrains.rd.ide.model.ScoringHint
import com.jetbrains.rd.ide.model.SessionState
import com.jetbrains.rd.ide.model.TextControlModel
import com.jetbrains.rd.ide.model.ToUpdate
import com.jetbrains.rd.ide.model.completionModel
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.ide.model.CompletionItemsData
import com.jetbrains.rd.ide.model.RdRequestInfo
import com.jetbrains.rd.ide.model.documentsOperationModel
import com.jetbrains.rd.ide.model.riderPatchEngineCompletionModel
import com.jetbrains.rd.ide.model.solutionModel
import com.jetbrains.rider.model.RdFrontendDocumentId
import com.jetbrains.rider.model.riderDocumentModel
import java.io.File
import java.util.concurrent.ConcurrentHashMap

private val WORD = Regex("[A-Za-z_][A-Za-z0-9_]*")

/** A word of the document offered as an item: where it first stands and how often it does. */
private class WordItem(val item: CompletionItem, val firstLine: Int, val lines: List<String>)

/**
 * Answers the completion sessions the front end opens on [model] (a text control of the document whose text
 * [documentText] gives): once the front end is ready, the words of the text that start with the session's prefix
 * (not the prefix itself), the most used first, then the end of the session; the chosen item, presentations and
 * summaries of those items. With [edit], the backend puts a chosen item into its copy of the document in place of the word
 * typed at the session's place (the prefix and the letters typed on since, up to the [caret] its typing left), in a typing
 * session followed by the character it was chosen with (a key typed, not Enter or Tab), then tells [completed] the caret after
 * them and the typing session's operation it was chosen in.
 */
fun answerTextControlCompletion(lifetime: Lifetime, model: TextControlModel, documentText: () -> String,
                                edit: ((offset: Int, old: String, new: String) -> Unit)? = null,
                                completed: ((undoMarker: Int?, caret: Int?) -> Unit)? = null, caret: () -> Int? = { null },
                                log: (String) -> Unit = {}) {
  model.completionModel.completionSession.view(lifetime) { sessionLifetime, tuple ->
    if (tuple == null) return@view
    val at = "(${tuple.parameters.mode}${if (tuple.parameters.isAutoCompletion) ", auto" else ""}) at ${tuple.parameters.offset} after '${tuple.parameters.prefix ?: ""}'"
    log("completion session $at started")
    sessionLifetime.onTermination { log("completion session $at ended") }
    answerSession(sessionLifetime, tuple, documentText, caret, edit, completed, log)
  }
}

/** Where a session answers: its offset, the prefix before it and the items offered there. */
private class SessionPlace(val offset: Int, val prefix: String, val items: List<WordItem>)

/** The sessions answered here, each with what moves it to a key typed on in it (at an offset of a text). */
private val sessionsTypedOn = ConcurrentHashMap<CompletionSessionModel, (Int, String) -> Unit>()

/**
 * A key that opens completion by itself (it starts no word) typed on in the session [tuple], which the front end keeps (it
 * does while the session waits for its items): the session answers at the key's [offset] of [text] from now on, the items
 * there that it has not offered yet following. False when no session of that tuple is answered here.
 */
fun typeOnInSession(tuple: CompletionTuple, offset: Int, text: String): Boolean =
  sessionsTypedOn[tuple.session]?.invoke(offset, text) != null

private fun answerSession(lifetime: Lifetime, tuple: CompletionTuple, documentText: () -> String, caret: () -> Int?, edit: ((Int, String, String) -> Unit)?,
                          completed: ((Int?, Int?) -> Unit)?, log: (String) -> Unit) {
  val session = tuple.session
  val prefix = tuple.parameters.prefix ?: ""
  val text = documentText()
  var place = SessionPlace(tuple.parameters.offset, prefix, wordItems(text, prefix, tuple.parameters.offset))
  val byId = ConcurrentHashMap(place.items.associateBy { it.item.id })
  // the words offered once the front end was ready
  val sent = HashSet<String>()
  session.complete.set { _, data ->
    val at = place
    val known = byId.containsKey(data.item.id)
    log("completion item '${data.item.shortText}' chosen with '${data.completionChar}'" + if (known) "" else " (not of this session)")
    // the chosen word goes in place of the word typed where the session answers (its prefix and the letters typed on since,
    // up to the caret; with Tab, to the word's end); in a typing session (an operation of it to acknowledge), the character it
    // was chosen with after it, which a front end waiting for the answer types itself
    val start = at.offset - at.prefix.length
    val now = documentText()
    val wordEnd = WORD.takeIf { start in 0..now.length }?.matchAt(now, start)?.range?.last?.plus(1) ?: start
    val end = if (data.completionChar == '\t') wordEnd else caret()?.coerceIn(start, wordEnd) ?: wordEnd
    val inserted = data.item.shortText + if (data.undoMarker == null || data.completionChar in "\n\t\r\u0000") "" else data.completionChar.toString()
    if (known) edit?.invoke(start, now.substring(start, end), inserted)
    // the caret after it; the operation of the front end's typing session it was chosen in (its undo marker) done
    completed?.invoke(data.undoMarker, if (known) start + inserted.length else null)
    RdTask.fromResult(known)
  }
  session.currentSelectedItem.advise(lifetime) { log("completion item '${it.shortText}' selected") }
  session.updatePresentation.set { _, request ->
    RdTask.fromResult(ToUpdate(request.ids.mapNotNull { byId[it] }.map { word ->
      AdvancedItemPresentation(word.item.id, presentation(word.item.shortText, " (${word.lines.size}×)"), "line ${word.firstLine + 1}")
    }))
  }
  session.getSummaryInfoById.set { _, id ->
    val word = byId[id] ?: throw NoSuchElementException("No item $id in this session")
    RdTask.fromResult(LookupSummaryInfo(word.lines, 0))
  }
  session.readyToReceiveItems.advise(lifetime) { ready ->
    if (!ready) return@advise
    place.items.mapTo(sent) { it.item.shortText }
    sendItems(session, place.items, place.prefix)
  }
  sessionsTypedOn[session] = { offset, now ->
    val items = wordItems(now, "", offset, byId.size).filter { it.item.shortText !in sent }
    place = SessionPlace(offset, "", items)
    items.associateByTo(byId) { it.item.id }
    log("completion session typed on: it answers at $offset")
    // the front end, ready, shows the items added to those it has
    if (session.readyToReceiveItems.value) {
      items.mapTo(sent) { it.item.shortText }
      session.refreshFrontend.fire("typed on at $offset")
      sendItems(session, items, "")
    }
  }
  lifetime.onTermination { sessionsTypedOn.remove(session) }
}

private fun sendItems(session: CompletionSessionModel, items: List<WordItem>, prefix: String) {
  session.isSoft.fire(if (prefix.isEmpty()) FocusBehaviour.Soft else FocusBehaviour.Hard)
  if (items.isEmpty()) {
    session.sessionState.fire(SessionState.ReturnedNull)
    return
  }
  session.completionItems.fire(CompletionList(items.map { it.item }))
  session.sessionState.fire(SessionState.FullItemsPrepared)
}

private fun wordItems(text: String, prefix: String, offset: Int, firstId: Int = 0): List<WordItem> {
  val lines = text.lines()
  val lineStarts = ArrayList<Int>().apply { var start = 0; for (l in lines) { add(start); start += l.length + 1 } }
  fun lineOf(pos: Int) = lineStarts.indexOfLast { it <= pos }.coerceAtLeast(0)
  // the word being typed at the offset is not offered for itself
  val occurrences = WORD.findAll(text).filter { !(it.range.first <= offset && offset <= it.range.last + 1 && it.value == prefix) }
    .groupBy { it.value }
    .filterKeys { it != prefix && it.startsWith(prefix, ignoreCase = true) }
  return occurrences.entries.sortedWith(compareByDescending<Map.Entry<String, List<MatchResult>>> { it.value.size }.thenBy { it.key })
    .mapIndexed { index, (word, found) ->
      val foundLines = found.map { lineOf(it.range.first) }.distinct()
      WordItem(CompletionItem(firstId + index, word, CompletionItemType.Regular, found.size.toDouble(), 0, listOf(ScoringHint.LightItem), true, false, null,
                              presentation(word, null), null),
               foundLines.first(), foundLines.map { lines[it].trim() })
    }
}

private fun presentation(text: String, tail: String?) = CompletionPresentationModel(
  listOfNotNull(CompletionPresentationPart(text, FontStyle.Regular, EffectStyle.None), tail?.let { CompletionPresentationPart(it, FontStyle.Italic, EffectStyle.None) }))

/**
 * Answers the front end's request to start the patch-engine completion of a lookup ([info] names the editor and the
 * lookup) on the editor's completion session: the lookup it serves, then as light items the words of the editor's file
 * (as on disk: under the patch engine this backend keeps no copy), then as full items the other words of the
 * solution's files of that kind; an item's summary is the lines it is found on.
 */
fun Backend.answerCompletionRequest(info: RdRequestInfo) {
  if (info.kind != "RdCompletionTriggeringRequest") return
  val editor = info.textControlId ?: return
  val session = protocol.documentsOperationModel.textControls[editor]?.riderPatchEngineCompletionModel?.completionSession?.valueOrNull
    ?: return log("no completion session in editor ${editor.tabIndex} of ${editor.documentId}")
  val documentId = editor.documentId as? RdFrontendDocumentId ?: return
  val file = protocol.solutionModel.solutions.values.firstNotNullOfOrNull { it.riderDocumentModel.documentInfo[documentId] }?.path?.let(::File)
    ?: return log("no file of ${editor.documentId}")
  fun words(f: File) = WORD.findAll(f.readText()).map { it.value }.toList()
  val light = words(file).distinct()
  val others = openSolutions.values.flatMap { s -> s.projects.flatMap { p -> p.files.map { File(p.projectFile.parentFile, it) } } }
    .filter { it.extension == file.extension && it.canonicalFile != file.canonicalFile }
  val full = others.flatMap(::words).distinct() - light.toSet()
  fun items(words: List<String>, firstId: Int) = words.mapIndexed { i, word ->
    CompletionItem(firstId + i, word, CompletionItemType.Regular, 0.0, 0, emptyList(), true, false, null, presentation(word, null), null)
  }
  // an item's summary: the lines of these files it is found on
  val words = light + full
  session.getSummaryInfoById.set { id ->
    val word = words.getOrNull(id) ?: throw NoSuchElementException("No item $id in this session")
    LookupSummaryInfo((listOf(file) + others).flatMap { f -> f.readLines().filter { line -> WORD.findAll(line).any { it.value == word } }.map(String::trim) }.distinct(), 0)
  }
  info.lookupSessionId?.let { session.sameContext.fire(it) }
  session.lightCompletionItems.fire(CompletionItemsData(items(light, 0), FocusBehaviour.Hard, true))
  session.fullCompletionItems.fire(CompletionItemsData(items(full, light.size), FocusBehaviour.Hard, true))
  log("completion of lookup ${info.lookupSessionId} in editor ${editor.tabIndex} of ${editor.documentId}: ${light.size} light, ${full.size} full items")
}
