// Stand-in for the backend's document and editor side: what it answers on a solution's document-operation model, and its typing assistance.
package com.jetbrains.rd.backend

import com.jetbrains.rd.framework.IProtocol
import com.jetbrains.rd.framework.impl.RdCall
import com.jetbrains.rd.ide.model.CompletionPopupRequestData
import com.jetbrains.rd.ide.model.CompletionTuple
import com.jetbrains.rd.ide.model.DocOffsetAndVirtualModel
import com.jetbrains.rd.ide.model.RiderTextControlModel
import com.jetbrains.rd.ide.model.SelectionRange
import com.jetbrains.rd.ide.model.SelectionRangeWithVersion
import com.jetbrains.rd.ide.model.SelectionVersion
import com.jetbrains.rd.ide.model.TypeData
import com.jetbrains.rd.ide.model.TypedAction
import com.jetbrains.rd.ide.model.TypingSessionState
import com.jetbrains.rd.ide.model.typingAssistModel
import com.jetbrains.rd.ide.model.ActionExecuteRequest
import com.jetbrains.rd.ide.model.AutoPopupResult
import com.jetbrains.rd.ide.model.clipboardModel
import com.jetbrains.rd.ide.model.CompletionMode
import com.jetbrains.rd.ide.model.PatchEngineTextControlModel
import com.jetbrains.rd.ide.model.RdDocumentId
import com.jetbrains.rd.ide.model.RdDocumentVersion
import com.jetbrains.rd.ide.model.RdEditorVersion
import com.jetbrains.rd.ide.model.RdFileDocumentId
import com.jetbrains.rider.model.RdFrontendDocumentId
import com.jetbrains.rd.ide.model.solutionModel
import com.jetbrains.rd.ide.model.RdPatch
import com.jetbrains.rd.ide.model.RdCommandItem
import com.jetbrains.rd.ide.model.RdPatchCommandDescriptor
import com.jetbrains.rd.ide.model.RdPatchCommandDescriptorStart
import com.jetbrains.rd.ide.model.RdPatchDocumentVersion
import com.jetbrains.rd.ide.model.RdPatchEditorVersion
import com.jetbrains.rd.ide.model.RdPatchItemVersion
import com.jetbrains.rd.ide.model.RdRequestInfo
import com.jetbrains.rd.ide.model.requestResponseModel
import com.jetbrains.rider.model.riderRequestResponseModelModel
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
import java.io.File
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit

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
      if (key == "TextControl.Paste") pasteInto(copies, controlId, (operation as TypedAction).dataContext.associate { it.key to it.value })
        ?.let { open.caret = it; (controls[controlId] as? RiderTextControlModel)?.let { control -> moveCaret(control, it, open.version) } }
      else if (key != null) open.caret = open.caret?.let { typeInto(copies, controlId, it, key, open.version) }
      state.ack.fire(operation.operationId)
    }
    state.rollback.advise(sessionLifetime) { log("typing session ${state.id} rolled back") }
    // a key the front end typed while it holds its changes back (as its completion session runs), which the typing assist only observes
    state.executeReadonlyTypeAssist.advise(sessionLifetime) { key -> copies.typedOn(controlId, key) }
  }
  // a key typed while the front end waits: at the caret of the editor the front end moved a caret in last
  (solution.typingAssistModel.emulateType as RdCall<TypeData, Unit?>).set { data ->
    val controlId = lastMoved
    val at = controlId?.let { controls[it] as? RiderTextControlModel }?.let(::caretOf)
    log("emulateType '${data.char}' (key ${data.timestamp}) at $at")
    if (controlId != null && at != null) typeInto(copies, controlId, at, data.char.toString())
    Unit
  }
  // a key typed outside typing sessions, which the typing assist only observes: the change it makes follows on the wire
  solution.typingAssistModel.readonlyType.advise(lifetime) { lastReadonlyKeys[protocol] = it }
  documents.isReady.set(true)
}

/** Each backend's copies of the front end's documents. */
internal val documentCopies = ConcurrentHashMap<Backend, DocumentCopies>()

/** The key typed last in each editor's typing sessions. */
private val lastTypedKeys = ConcurrentHashMap<TextControlId, TypedKey>()
/** The key typed last outside typing sessions, by the protocol it came over. */
private val lastReadonlyKeys = ConcurrentHashMap<IProtocol, TypeData>()

/**
 * An auto-popup that waits for a completion session of its editor to start; a letter typed on right after its key (at [end])
 * goes on the name it completes, and the answer is then for that letter.
 */
private class PendingAutoPopup(@Volatile var result: AutoPopupResult, val what: String, @Volatile var end: Int = -1) {
  /** The letters typed on the name since its key. */
  @Volatile var typedOn = ""

  /** The popup answers [key], typed on the name it completes. */
  fun typedOn(key: TypedKey) {
    result = result.copy(typingTimeStamp = key.operationId, typeTime = key.timestamp)
    typedOn += key.char
  }
}
/** The auto-popup each editor waits to answer. */
private val pendingAutoPopups = ConcurrentHashMap<TextControlId, PendingAutoPopup>()
/** The auto-popup each editor answered last, while no change came after it. */
private val answeredAutoPopups = ConcurrentHashMap<TextControlId, PendingAutoPopup>()
/** Answers the auto-popups no completion session came for in time. */
private val answerLater = Executors.newSingleThreadScheduledExecutor { Thread(it, "Auto-popup answers").apply { isDaemon = true } }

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
  val (typed, after) = typed(text, at, key)
  // the change: the part between the common start and end of the text and the typed one
  val start = text.commonPrefixWith(typed).length
  val tail = text.reversed().commonPrefixWith(typed.reversed()).length.coerceAtMost(minOf(text.length, typed.length) - start)
  copies.edit(document, start, text.substring(start, text.length - tail), typed.substring(start, typed.length - tail), key.length == 1)
  log("typed ${if (key.length == 1) "'$key'" else key} in $document at $at")
  (protocol.documentsOperationModel.textControls[controlId] as? RiderTextControlModel)?.let { moveCaret(it, after, version) }
  return after
}

/** [key] typed at [at] of [text] as the C# typing assistance types it (see [typeInto]): the text after it, and the caret. */
private fun typed(text: String, at: Int, key: String): Pair<String, Int> {
  val next = text.getOrNull(at)
  val line = text.substring(text.lastIndexOf('\n', at - 1) + 1, at)
  fun put(from: Int, to: Int, with: String) = text.substring(0, from) + with + text.substring(to)
  return when {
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

/** The backend's copies of the documents the front end opens in editors, and its versions of the patch-engine ones. */
fun Backend.bindEditors() {
  DocumentCopies(lifetime, protocol, ::log).also { documentCopies[this] = it; lifetime.onTermination { documentCopies.remove(this) } }
  PatchEngineCopies(lifetime, protocol, ::log).also { patchEngineCopies[this] = it; lifetime.onTermination { patchEngineCopies.remove(this) } }
}

/** Each backend's versions of the front end's patch-engine documents and editors. */
internal val patchEngineCopies = ConcurrentHashMap<Backend, PatchEngineCopies>()

/** The text of the front end's document [id] here: its text buffer's, else the one the patch engine's patches left it at (its file's before any). */
fun Backend.documentText(id: RdDocumentId): String? = when (val document = protocol.documentsOperationModel.documents[id]) {
  null -> null
  is RdTextBufferDocumentModel -> document.text.currentText
  else -> patchEngineCopies[this]?.text(id) ?: documentPath(id)?.let(::File)?.takeIf { it.isFile }?.readText()
}

/** The path of the file of document [id]: the id's own, else the one the solution's document infos give it. */
fun Backend.documentPath(id: RdDocumentId): String? = (id as? RdFileDocumentId)?.filePath ?: (id as? RdFrontendDocumentId)?.let { d ->
  protocol.solutionModel.solutions.values.firstNotNullOfOrNull { it.riderDocumentModel.documentInfo[d] }?.path }

/** The document among [ids] (by default every one the front end has) whose file is [file], if any. */
fun Backend.documentOf(file: File, ids: Iterable<RdDocumentId> = protocol.documentsOperationModel.documents.keys): RdDocumentId? =
  ids.firstOrNull { id -> documentPath(id)?.let { File(it).absoluteFile.normalize() } == file.absoluteFile.normalize() }

/**
 * Sends the front end a patch of one command item of [descriptor] (a command this side starts or finishes) when the front
 * end's documents are its patch engine's; false (nothing sent) when they are not.
 */
fun Backend.sendCommandPatch(descriptor: RdPatchCommandDescriptor): Boolean {
  if (patchEngineCopies[this]?.hasDocuments != true) return false
  protocol.documentsOperationModel.requestResponseModel.backendPatch.fire(RdPatch(listOf(RdCommandItem(descriptor))))
  log("patch sent: command ${(descriptor as? RdPatchCommandDescriptorStart)?.name ?: "finished"}")
  return true
}

/** This side's texts of the documents [info]'s patch changes, from before it is taken. */
fun Backend.textsBefore(info: RdRequestInfo): Map<Any, String?> =
  info.patch.updatedItemVersions.filterIsInstance<RdPatchDocumentVersion>().associate { it.id to documentText(it.id) }

/**
 * The answer to a key the front end typed ahead in a patch-engine editor (a type-key request, or an editor action's, with the
 * patch of the text and caret it left): the key, what the patch put in just before its caret (a character, or a new line:
 * Enter), typed as the C# typing assistance types it ([typed]) into [before], this side's text from before the patch; when
 * that leaves another text or caret than the front end's, those at this side's next versions, taken here and sent as the
 * answer's patch; else an empty patch. A key that opens completion by itself ([autoPopupMode]) has the editor asked to.
 */
fun Backend.answerTypedAhead(info: RdRequestInfo, before: Map<Any, String?>): RdPatch {
  val none = RdPatch(emptyList())
  if (info.kind != "RiderTypeKeyRequestWithPatch" && info.kind != "RdCallEditorActionRequest") return none
  val editor = info.patch.updatedItemVersions.filterIsInstance<RdPatchEditorVersion>().lastOrNull { it.caretOffset != null } ?: return none
  val document = info.patch.updatedItemVersions.filterIsInstance<RdPatchDocumentVersion>().firstOrNull { it.id == editor.id.documentId } ?: return none
  val text = before[document.id] ?: return none
  val caret = editor.caretOffset!!
  val at = caret - (document.text.length - text.length)
  if (at !in 0 until caret || caret > document.text.length || !document.text.startsWith(text.substring(0, at)) || document.text.substring(caret) != text.substring(at)) return none
  val key = document.text.substring(at, caret).let { if (it.startsWith("\n") && it.isBlank()) "Enter" else it.takeIf { c -> c.length == 1 } } ?: return none
  val (typed, after) = typed(text, at, key)
  val patch = if (typed == document.text && after == caret) none else {
    val documentVersion = (document.version as RdDocumentVersion).let { RdDocumentVersion(it.frontendVersion, it.backendVersion + 1) }
    RdPatch(emptyList(), updatedItemVersions = listOf(RdPatchDocumentVersion(documentVersion, typed, document.id),
      RdPatchEditorVersion(RdEditorVersion(documentVersion, (editor.version as RdEditorVersion).caretModelVersion + 1), editor.id, after)))
      .also { patchEngineCopies[this]?.take(it, "typing assist of request ${info.requestId} (${if (key.length == 1) "'$key'" else key})") }
  }
  val mode = if (key.length == 1) autoPopupMode(text, RdTextChange(RdTextChangeKind.Insert, at, "", key, text.length + 1)) else null
  val projectId = protocol.solutionModel.solutions.values.firstNotNullOfOrNull { it.projectId }
  if (mode != null && projectId != null) {
    // at the version of the editor's carets this answer leaves
    val version = (patch.updatedItemVersions.lastOrNull() ?: editor) as RdPatchEditorVersion
    protocol.documentsOperationModel.textControls[editor.id]?.completionModel?.completionPopupRequest?.fire(CompletionPopupRequestData(true, null, projectId, mode, version.version))
    log("auto-popup ($mode) after '$key' at $at in editor ${editor.id.tabIndex} of ${editor.id.documentId}")
  }
  return patch
}

/** A request's patch: what the front end changed doing it, taken by the backend's patch-engine copies before it is answered. */
fun Backend.takeRequestPatch(info: RdRequestInfo) = patchEngineCopies[this]?.take(info.patch, "request ${info.requestId} (${info.kind})")

/**
 * The backend's state of the front end's patch-engine documents and editors, whose models carry no text: the version each
 * is at here (a document's with its text), both at their first version when the front end puts them, then the versions
 * (and texts) the front end's patches leave them at. Compared with the front end's versions when it asks, and set to the
 * front end's state when it recovers.
 */
class PatchEngineCopies(lifetime: Lifetime, protocol: IProtocol, private val log: (String) -> Unit) {
  private val versions = ConcurrentHashMap<Any, RdPatchItemVersion>()

  /** The ids of the documents whose text a patch has just changed here. */
  val documentChanged = com.jetbrains.rd.util.reactive.Signal<Any>()

  /** Whether the front end has any document of its patch engine. */
  val hasDocuments: Boolean get() = versions.values.any { it is RdPatchDocumentVersion }

  init {
    val model = protocol.documentsOperationModel
    model.documents.view(lifetime) { documentLifetime, id, document ->
      if (document is RdTextBufferDocumentModel) return@view
      versions[id] = RdPatchDocumentVersion(RdDocumentVersion(0, 0), "", id)
      documentLifetime.onTermination { versions.remove(id) }
    }
    model.textControls.view(lifetime) { editorLifetime, id, control ->
      if (control !is PatchEngineTextControlModel) return@view
      versions[id] = RdPatchEditorVersion(RdEditorVersion(RdDocumentVersion(0, 0), 0), id)
      editorLifetime.onTermination { versions.remove(id) }
    }
    val recovery = model.requestResponseModel.riderRequestResponseModelModel
    recovery.getDifferentBackendVersions.set { frontend ->
      different(frontend).also { log("versions compared: ${frontend.size} of the front end's, ${it.size} differ here: " + it.joinToString { v -> describe(v) }) }
    }
    recovery.applyFrontendState.set { state ->
      // the versions this side reported must still be its own, or the front end's state answers an outdated comparison
      val moved = state.differentVersions.filter { versions[it.id] != it }
      if (moved.isNotEmpty()) log("front end's state refused: moved here since compared: " + moved.joinToString { describe(it) }).let { false }
      else take(state.patch, "the front end's state").let { true }
    }
  }

  /** This side's versions of the items among [frontend] whose version here is another; items this side has not are left out. */
  fun different(frontend: List<RdPatchItemVersion>): List<RdPatchItemVersion> = frontend.mapNotNull { told ->
    versions[told.id]?.takeIf { own -> versionOf(own) != versionOf(told) }
  }

  /** The text the front end's patches left document [id] at; null before any. */
  fun text(id: RdDocumentId): String? = (versions[id] as? RdPatchDocumentVersion)?.takeIf { it.version != RdDocumentVersion(0, 0) }?.text

  /** Takes the versions (and texts) [patch] leaves the items this side has at. */
  fun take(patch: RdPatch, what: String) {
    val taken = patch.updatedItemVersions.filter { versions.replace(it.id, it) != null }
    if (taken.isNotEmpty()) log("$what taken: " + taken.joinToString { describe(it) })
    taken.filterIsInstance<RdPatchDocumentVersion>().forEach { documentChanged.fire(it.id) }
  }

  private fun versionOf(item: RdPatchItemVersion): Any? = when (item) {
    is RdPatchDocumentVersion -> item.version
    is RdPatchEditorVersion -> item.version
    else -> null
  }

  private fun describe(item: RdPatchItemVersion): String = when (item) {
    is RdPatchDocumentVersion -> "document ${item.id} at ${item.version}: '${item.text}'"
    is RdPatchEditorVersion -> "editor ${item.id.tabIndex} of ${item.id.documentId} at ${item.version}"
    else -> item.toString()
  }
}

/**
 * The copies (the slave ends of the front end's text buffers) of the documents the front end puts among its documents, by
 * id: a change typed in the front end reaches its copy, and a change made here with [edit] goes to the front end. Logged,
 * with the editors opened and closed on them.
 */
class DocumentCopies(lifetime: Lifetime, private val protocol: IProtocol, private val log: (String) -> Unit) {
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
    // the front end's clipboard, which it puts here for a paste
    protocol.clipboardModel
    // a copy or cut in an editor: what the front end puts on the clipboard is its own, so the request is only logged
    protocol.actionsModel.copyOrCutHandler.advise(lifetime) { request -> log("clipboard action ${request.actionId}") }
    model.textControls.view(lifetime) { editorLifetime, id, control ->
      log("editor ${id.tabIndex} of ${id.documentId} opened")
      // the carets the front end moves in it, by their version
      val seen = java.util.Collections.synchronizedMap(HashMap<SelectionVersion, Int>())
      caretsSeen[id] = seen
      editorLifetime.onTermination { caretsSeen.remove(id, seen) }
      (control as? RiderTextControlModel)?.selection?.advise(editorLifetime) { lastMoved = id; seen[it.version] = it.selection.activePosition.offset }
      // the auto-popup waiting for the completion at its place
      control.completionModel.completionSession.advise(editorLifetime) { tuple ->
        val pending = pendingAutoPopups[id] ?: return@advise
        // a session ended: the next one the front end starts after the key comes at once, or none does
        if (tuple != null) answer(id, pending) else answerLater(id, pending, 200)
      }
      editorLifetime.onTermination { pendingAutoPopups.remove(id) }
      // its completion sessions are answered from the words of the copy, a chosen word put in place of the word typed there
      // (in a typing session, the caret after it and the session's operation acknowledged)
      answerTextControlCompletion(editorLifetime, control, { text(id.documentId) ?: "" }, { offset, old, new -> edit(id.documentId, offset, old, new) },
                                  { undoMarker, caret -> completedInTypingSession(control as? RiderTextControlModel, id, undoMarker, caret) },
                                  { openTypingSessions[id]?.caret }, log)
      // and its patch-engine completion session is bound for the answers to the front end's requests
      control.riderPatchEngineCompletionModel
      editorLifetime.onTermination { log("editor ${id.tabIndex} of ${id.documentId} closed") }
    }
  }

  /** Tells the editor [id] of the auto-popup [pending] in [millis], unless a completion session starts there first. */
  private fun answerLater(id: TextControlId, pending: PendingAutoPopup, millis: Long = 1000) =
    answerLater.schedule({ protocol.scheduler.queue { answer(id, pending) } }, millis, TimeUnit.MILLISECONDS)

  /**
   * Tells the editor [id] of the auto-popup [pending] in a tenth of a second in the session [tuple] the key at [offset] was
   * typed on in, when the front end kept that session for the key (it is still open then): the session answers at the key.
   */
  private fun answerInSession(id: TextControlId, tuple: CompletionTuple, pending: PendingAutoPopup, offset: Int) =
    answerLater.schedule({ protocol.scheduler.queue {
      if (pendingAutoPopups[id] === pending && model.textControls[id]?.completionModel?.completionSession?.value === tuple
          && typeOnInSession(tuple, offset, text(id.documentId) ?: "")) answer(id, pending)
    } }, 100, TimeUnit.MILLISECONDS)

  /** Tells the editor [id] of the auto-popup [pending], unless another change dropped it or it was told already. */
  private fun answer(id: TextControlId, pending: PendingAutoPopup) {
    if (!pendingAutoPopups.remove(id, pending)) return
    protocol.documentsOperationModel.textControls[id]?.completionModel?.autoPopupResult?.fire(pending.result) ?: return
    answeredAutoPopups[id] = pending
    log(pending.what + if (pending.typedOn.isEmpty()) "" else ", typed on with '${pending.typedOn}'")
  }

  /**
   * [key], typed in editor [id] while the front end holds its changes back: a key that goes on the name an auto-popup of the
   * editor completes joins the completion's prefix, so the popup is answered for it (at once when answered already, else when its
   * answer goes); another key ends it.
   */
  fun typedOn(id: TextControlId, key: TypedKey) {
    val popup = pendingAutoPopups[id] ?: answeredAutoPopups[id] ?: return
    if (!Character.isJavaIdentifierPart(key.char)) {
      pendingAutoPopups.remove(id, popup)
      answeredAutoPopups.remove(id, popup)
      return
    }
    popup.typedOn(key)
    if (answeredAutoPopups.remove(id, popup)) {
      pendingAutoPopups[id] = popup
      answer(id, popup)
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

  /**
   * After a key that opens completion by itself, the document's editors are told, with the typing (if any) it answers, in
   * the completion session the editor runs at the key's place: at once when one is open there, else once one starts (the
   * front end starts one after such a key), within a second at most of none being open (one opened before the key, at the
   * word the key left, ends first, and a fifth of a second after it; when the front end keeps that one for the key, the
   * key is typed on in it); a letter typed on right after the key goes on the name it completes, the answer then for that
   * letter; another change drops what waits.
   */
  private fun autoPopupAfter(id: RdDocumentId, text: String, change: RdTextChange) {
    val mode = autoPopupMode(text, change)
    model.textControls.filterKeys { it.documentId == id }.forEach { (control, controlModel) ->
      val key = lastTypedKeys[control]
      val waiting = pendingAutoPopups[control]
      if (mode == null && waiting != null && key != null && change.kind == RdTextChangeKind.Insert && change.new.length == 1 &&
          Character.isJavaIdentifierPart(change.new[0]) && change.startOffset == waiting.end) {
        waiting.typedOn(key)
        waiting.end++
        return@forEach
      }
      pendingAutoPopups.remove(control)
      answeredAutoPopups.remove(control)
      if (mode == null) return@forEach
      val readonlyKey = if (key == null) lastReadonlyKeys[protocol] else null
      val result = AutoPopupResult(true, mode, null, key?.operationId ?: readonlyKey?.timestamp ?: 0, key?.timestamp ?: readonlyKey?.nanoTime)
      val what = "auto-popup ($mode) after '${change.new}' at ${change.startOffset} in editor ${control.tabIndex} of $id"
      val session = controlModel.completionModel.completionSession.value
      val pending = PendingAutoPopup(result, what, change.startOffset + change.new.length)
      pendingAutoPopups[control] = pending
      if (session?.parameters?.offset == change.startOffset + change.new.length) answer(control, pending)
      else if (session == null) answerLater(control, pending)
      else answerInSession(control, session, pending, change.startOffset + change.new.length)
    }
  }

}

/** An editor key the front end has this side run while it waits (with typing sessions off): typed at the caret of its context's editor. */
fun Backend.typeAction(request: ActionExecuteRequest) {
  val entries = request.dataContext.associate { it.key to it.value }
  val textControl = protocol.documentsOperationModel.textControls.keys.firstOrNull { it.toString() == entries["TextControlId"] }
    ?: return log("${request.backendActionId}: no editor")
  val caret = entries["CaretOffset"]?.toIntOrNull() ?: return log("${request.backendActionId}: no caret")
  typeInto(documentCopies[this] ?: return log("${request.backendActionId}: no documents"), textControl, caret, request.backendActionId)
}

/** Paste: the front end's clipboard (which it puts on the wire before the action) goes in place of the editor's selection, or at its caret. */
fun Backend.paste(request: ActionExecuteRequest) {
  val entries = request.dataContext.associate { it.key to it.value }
  val textControl = protocol.documentsOperationModel.textControls.keys.firstOrNull { it.toString() == entries["TextControlId"] } ?: return log("paste: no editor")
  val copies = documentCopies[this] ?: return log("paste: no documents")
  pasteInto(copies, textControl, entries)
}

/**
 * Puts the text to paste (the context's clipboard text, else the front end's clipboard) in place of the selection the
 * context [entries] name in [textControl]'s copy, or at their caret; the offset after it, null when nothing is pasted.
 */
private fun Backend.pasteInto(copies: DocumentCopies, textControl: TextControlId, entries: Map<String, String?>): Int? {
  val clipboard = entries["ClipboardTextConstant"]?.removeSurrounding("ClipboardTextConstant(text=", ")")?.takeIf { it != "null" }
    ?: protocol.clipboardModel.content.valueOrNull?.text ?: return null.also { log("paste: the clipboard is empty") }
  val text = copies.text(textControl.documentId) ?: return null.also { log("paste: no document of the editor") }
  val caret = entries["CaretOffset"]?.toIntOrNull() ?: return null.also { log("paste: no caret") }
  val selection = entries["Selection"]?.split("-")?.mapNotNull { it.toIntOrNull() }?.takeIf { it.size == 2 }
  val start = selection?.get(0) ?: caret
  val end = selection?.get(1) ?: caret
  if (start > end || end > text.length) return null.also { log("paste: the selection $start-$end is not in the text") }
  copies.edit(textControl.documentId, start, text.substring(start, end), clipboard)
  log("paste: '$clipboard' in place of $start-$end")
  return start + clipboard.length
}
