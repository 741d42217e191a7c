// Stand-in for the backend's document and editor side: what it answers on a solution's document-operation model, and its typing assistance.
package com.jetbrains.rd.backend

import com.jetbrains.rd.framework.IProtocol
import com.jetbrains.rd.framework.impl.RdCall
import com.jetbrains.rd.ide.model.DocOffsetAndVirtualModel
import com.jetbrains.rd.ide.model.RiderTextControlModel
import com.jetbrains.rd.ide.model.SelectionRange
import com.jetbrains.rd.ide.model.SelectionRangeWithVersion
import com.jetbrains.rd.ide.model.SelectionVersion
import com.jetbrains.rd.ide.model.TypeData
import com.jetbrains.rd.ide.model.TypedAction
import com.jetbrains.rd.ide.model.TypingSessionState
import com.jetbrains.rd.ide.model.typingAssistModel
import com.jetbrains.rd.ide.model.AutoPopupResult
import com.jetbrains.rd.ide.model.CompletionMode
import com.jetbrains.rd.ide.model.RdDocumentId
import com.jetbrains.rd.ide.model.TextControlId
import com.jetbrains.rd.ide.model.TypedKey
import com.jetbrains.rd.ide.model.completionModel
import com.jetbrains.rd.ide.model.RdTextBufferDocumentModel
import com.jetbrains.rd.ide.model.Solution
import com.jetbrains.rd.ide.model.actionsModel
import com.jetbrains.rd.ide.model.documentsOperationModel
import com.jetbrains.rd.ide.model.riderProjectDocumentOperationModel
import com.jetbrains.rd.rdtext.intrinsics.RdTextChange
import com.jetbrains.rd.rdtext.intrinsics.RdTextChangeKind
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rider.model.RiderDocumentModel
import com.jetbrains.rider.model.riderDocumentModel
import com.jetbrains.rd.ide.model.riderPatchEngineCompletionModel
import java.util.concurrent.ConcurrentHashMap

/**
 * The solution's documents are handled as they come: the document-operation model is ready once the solution is read, and
 * ready for typing: the keys and editor actions of the front end's typing sessions are typed into the copy from the caret
 * the session started from, each acknowledged when done; a key the typing assistance writes, typed here while the front end
 * waits; any other key only told.
 */
fun Backend.openEditorsSolution(id: Int, solution: Solution) {
  val documents = solution.riderProjectDocumentOperationModel
  // where the front end's documents live, for the answers that read them from disk
  solution.riderDocumentModel
  val copies = documentCopies.getValue(this)
  val controls = protocol.documentsOperationModel.textControls
  documents.typingSession.view(lifetime) { sessionLifetime, state ->
    if (state == null) return@view
    val controlId = state.textControlId
    // the caret the session started from: the front end's of the version it names
    val open = OpenTypingSession(state, null, null)
    // (an editor the front end has only just opened may come after its first session: then at its first operation)
    fun startCaret() {
      val control = controls[controlId] as? RiderTextControlModel ?: return
      open.version = control.versionBeforeTypingSession.valueOrNull
      open.caret = open.version?.let { caretsSeen[controlId]?.get(it) } ?: caretOf(control)
    }
    startCaret()
    openTypingSessions[controlId] = open
    sessionLifetime.onTermination { openTypingSessions.remove(controlId, open) }
    log("typing session ${state.id} opened in ${controlId.documentId} at ${open.caret}, caret version ${open.version} (solution $id)")
    state.execute.advise(sessionLifetime) { operation ->
      if (open.caret == null) startCaret()
      // the keys typed in it, for the auto-popup answers to the changes they make
      if (operation is TypedKey) lastTypedKeys[controlId] = operation
      val key = (operation as? TypedKey)?.char?.toString() ?: (operation as? TypedAction)?.actionId
      open.version = open.version?.incrementMaster(false)
      if (key != null) open.caret = open.caret?.let { typeInto(copies, controlId, it, key, open.version) }
      state.ack.fire(operation.operationId)
    }
    state.rollback.advise(sessionLifetime) { log("typing session ${state.id} rolled back") }
  }
  solution.typingAssistModel.readonlyType.advise(lifetime) { data -> log("key '${data.char}' typed in the front end") }
  // a key typed while the front end waits: at the caret of the editor the front end moved a caret in last
  (solution.typingAssistModel.emulateType as RdCall<TypeData, Unit?>).set { data ->
    val controlId = lastMoved
    val at = controlId?.let { controls[it] as? RiderTextControlModel }?.let(::caretOf)
    if (controlId != null && at != null) typeInto(copies, controlId, at, data.char.toString())
    Unit
  }
  documents.isReady.set(true)
  solution.solutionLifecycle.isReadyForTyping.set(true)
}

/** Each backend's copies of the front end's documents. */
internal val documentCopies = ConcurrentHashMap<Backend, DocumentCopies>()

/** The key typed last in each editor's typing sessions. */
private val lastTypedKeys = ConcurrentHashMap<TextControlId, TypedKey>()

/**
 * A typing session of the front end open here: its state, the caret in it and the version of the carets this side moves in it,
 * counted on from the version the session started from, apart from the front end's own.
 */
private class OpenTypingSession(val state: TypingSessionState, var caret: Int?, var version: SelectionVersion?)

/** The typing session open in each editor. */
private val openTypingSessions = ConcurrentHashMap<TextControlId, OpenTypingSession>()

/** A completion item put in place in [controlId]'s typing session: the caret after it (when it was put in) and the session's operation [undoMarker] acknowledged. */
private fun completedInTypingSession(control: RiderTextControlModel?, controlId: TextControlId, undoMarker: Int?, caret: Int?) {
  val open = openTypingSessions[controlId] ?: return
  open.version = open.version?.incrementMaster(false)
  if (caret != null) {
    open.caret = caret
    control?.let { moveCaret(it, caret, open.version) }
  }
  if (undoMarker != null) open.state.ack.fire(undoMarker)
}

/** Tells the front end's editor its caret is at [offset] now, as [version], else the next of the editor's. */
private fun moveCaret(control: RiderTextControlModel, offset: Int, version: SelectionVersion?) {
  val current = control.selection.valueOrNull ?: return
  val position = DocOffsetAndVirtualModel(offset, 0, false)
  control.selection.set(SelectionRangeWithVersion(SelectionRange(position, position), version ?: current.version.incrementMaster(false)))
}

/** The carets the front end told of each editor, by their version; the editor it moved a caret in last. */
private val caretsSeen = ConcurrentHashMap<TextControlId, MutableMap<SelectionVersion, Int>>()
@Volatile private var lastMoved: TextControlId? = null

private fun caretOf(control: RiderTextControlModel) = control.selection.valueOrNull?.selection?.activePosition?.offset

/** What opens a pair, and the half that closes it. */
private val pairs = mapOf('(' to ')', '[' to ']', '{' to '}', '"' to '"')

/**
 * Types [key] (a character, or the id of an editor action: Enter, Tab, Backspace, Delete, caret left or right) at [caret] of
 * [controlId]'s document as the C# typing assistance does (an opened pair closed, a closing half typed over, a new line
 * indented as the line before, one more after a brace, whose closing half goes a line further) into the copy, tells the
 * front end's editor the caret after it (as [version], else the next of the editor's) and returns it.
 */
private fun Backend.typeInto(copies: DocumentCopies, controlId: TextControlId, caret: Int, key: String, version: SelectionVersion? = null): Int {
  val document = controlId.documentId
  val text = copies.text(document) ?: return caret
  val at = caret.coerceIn(0, text.length)
  val next = text.getOrNull(at)
  val line = text.substring(text.lastIndexOf('\n', at - 1) + 1, at)
  fun put(from: Int, to: Int, with: String) = text.substring(0, from) + with + text.substring(to)
  val (typed, after) = when {
    key.length == 1 && next == key[0] && key[0] in pairs.values -> text to at + 1
    key.length == 1 -> put(at, at, key + (pairs[key[0]] ?: "")) to at + 1
    key.endsWith("Enter") -> {
      val lineIndent = line.takeWhile { it == ' ' || it == '\t' }
      val opened = line.trimEnd().endsWith("{")
      val indent = lineIndent + if (opened) "    " else ""
      // between a brace and its closing half, the closing one goes to a line of its own
      put(at, at, "\n" + indent + if (opened && next == '}') "\n" + lineIndent else "") to at + 1 + indent.length
    }
    key.endsWith("Tab") -> put(at, at, "    ") to at + 4
    key.endsWith("Backspace", ignoreCase = true) && at > 0 -> put(at - 1, if (next != null && pairs[text[at - 1]] == next) at + 1 else at, "") to at - 1
    key.endsWith("Delete") && next != null -> put(at, at + 1, "") to at
    key.endsWith("Left") -> text to maxOf(at - 1, 0)
    key.endsWith("Right") -> text to minOf(at + 1, text.length)
    else -> text to at
  }
  // the change: the part between the common start and end of the text and the typed one
  val start = text.commonPrefixWith(typed).length
  val tail = text.reversed().commonPrefixWith(typed.reversed()).length.coerceAtMost(minOf(text.length, typed.length) - start)
  copies.edit(document, start, text.substring(start, text.length - tail), typed.substring(start, typed.length - tail), key.length == 1)
  log("typed ${if (key.length == 1) "'$key'" else key} in $document at $at")
  (protocol.documentsOperationModel.textControls[controlId] as? RiderTextControlModel)?.let { moveCaret(it, after, version) }
  return after
}

private val expressionEnd = Regex("""(?:(?<!\w)[A-Za-z_]\w*|[)\]])$""")
private val newKeyword = Regex("""(?<!\w)new$""")

/** The completion a C# backend opens by itself after [change] (one character typed) in [text]: members after a dot that follows a name or a call, types after `new `; null for none. */
fun autoPopupMode(text: String, change: RdTextChange): CompletionMode? {
  if (change.kind != RdTextChangeKind.Insert || change.new.length != 1) return null
  val before = text.substring(0, change.startOffset)
  return when {
    change.new == "." && expressionEnd.containsMatchIn(before) -> CompletionMode.Basic
    change.new == " " && newKeyword.containsMatchIn(before) -> CompletionMode.Smart
    else -> null
  }
}

/** The backend's copies of the documents the front end opens in editors. */
fun Backend.bindEditors() = DocumentCopies(lifetime, protocol, ::log).also { documentCopies[this] = it; lifetime.onTermination { documentCopies.remove(this) } }

/**
 * The copies (the slave ends of the front end's text buffers) of the documents the front end puts among its documents, by
 * id: a change typed in the front end reaches its copy, and a change made here with [edit] goes to the front end. Logged,
 * with the editors opened and closed on them.
 */
class DocumentCopies(lifetime: Lifetime, protocol: IProtocol, private val log: (String) -> Unit) {
  private val copies = ConcurrentHashMap<RdDocumentId, RdTextBufferDocumentModel>()
  // (once the document ids' serializers are registered, below)
  private val model by lazy { protocol.documentsOperationModel }

  init {
    // the ids the front end gives its documents
    protocol.serializers.registerSerializersOwnerOnce(RiderDocumentModel)
    model.documents.view(lifetime) { documentLifetime, id, document ->
      val copy = document as? RdTextBufferDocumentModel ?: return@view
      copies[id] = copy
      log("document $id opened")
      copy.text.advise(documentLifetime) { change ->
        log("document $id changed in the front end: ${change.kind} at ${change.startOffset}, '${change.old}' -> '${change.new}'")
        autoPopupAfter(id, copy.text.currentText, change)
      }
      documentLifetime.onTermination { copies.remove(id, copy); log("document $id closed") }
    }
    // a copy or cut in an editor: what the front end puts on the clipboard is its own, so the request is only logged
    protocol.actionsModel.copyOrCutHandler.advise(lifetime) { request -> log("clipboard action ${request.actionId}") }
    model.textControls.view(lifetime) { editorLifetime, id, control ->
      log("editor ${id.tabIndex} of ${id.documentId} opened")
      // the carets the front end moves in it, by their version
      val seen = java.util.Collections.synchronizedMap(HashMap<SelectionVersion, Int>())
      caretsSeen[id] = seen
      editorLifetime.onTermination { caretsSeen.remove(id, seen) }
      (control as? RiderTextControlModel)?.selection?.advise(editorLifetime) { lastMoved = id; seen[it.version] = it.selection.activePosition.offset }
      // its completion sessions are answered from the words of the copy, a chosen word put in place of the prefix
      // (in a typing session, the caret after it and the session's operation acknowledged)
      answerTextControlCompletion(editorLifetime, control, { text(id.documentId) ?: "" }, { offset, old, new -> edit(id.documentId, offset, old, new) },
                                  { undoMarker, caret -> completedInTypingSession(control as? RiderTextControlModel, id, undoMarker, caret) }, log)
      // and its patch-engine completion session is bound for the answers to the front end's requests
      control.riderPatchEngineCompletionModel
      editorLifetime.onTermination { log("editor ${id.tabIndex} of ${id.documentId} closed") }
    }
  }

  /** The ids of the documents the front end has now. */
  fun ids(): Set<RdDocumentId> = copies.keys.toSet()

  /** The text of the copy of [id], null while the front end has no such document. */
  fun text(id: RdDocumentId): String? = copies[id]?.text?.currentText

  /** Puts [new] in place of [old] at [offset] of the copy of [id]; the change goes to the front end. On the protocol's thread. */
  fun edit(id: RdDocumentId, offset: Int, old: String, new: String, typed: Boolean = false) {
    val text = copies[id]?.text ?: throw NoSuchElementException("No document $id")
    val change = RdTextChange(RdTextChangeKind.Replace, offset, old, new, text.currentText.length - old.length + new.length)
    text.fire(change)
    // a key of a typing session typed here: what it put in
    if (typed && old.isEmpty()) autoPopupAfter(id, text.currentText, change.copy(kind = RdTextChangeKind.Insert))
  }

  /** After a key that opens completion by itself, the document's editors are told, with the typing (if any) it answers. */
  private fun autoPopupAfter(id: RdDocumentId, text: String, change: RdTextChange) {
    val mode = autoPopupMode(text, change) ?: return
    model.textControls.filterKeys { it.documentId == id }.forEach { (control, controlModel) ->
      val key = lastTypedKeys[control]
      controlModel.completionModel.autoPopupResult.fire(AutoPopupResult(true, mode, null, key?.operationId ?: 0, key?.timestamp))
      log("auto-popup ($mode) after '${change.new}' at ${change.startOffset} in editor ${control.tabIndex} of $id")
    }
  }
}
