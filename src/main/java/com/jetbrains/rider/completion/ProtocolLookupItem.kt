/*
 * Inserts a backend-provided completion item into the editor. handleInsert first calls
 * insertCompletion, which picks one of two paths. The asynchronous path runs inside a typing
 * session: it may paste a guessed text itself, then starts the backend call without waiting for
 * its result. The synchronous path blocks on the backend call, records the document changes it
 * makes, and replays them at every other caret. After a successful insert, '\r' runs the
 * complete-statement action and any other non-special character is typed normally.
 */
package com.jetbrains.rider.completion

import com.intellij.codeInsight.completion.CodeCompletionHandlerBase
import com.intellij.codeInsight.completion.InsertionContext
import com.intellij.codeInsight.lookup.LookupEvent
import com.intellij.ide.DataManager
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.client.ClientProjectSession
import com.intellij.openapi.command.CommandProcessor
import com.intellij.openapi.command.WriteCommandAction
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.editor.Caret
import com.intellij.openapi.editor.Document
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.EditorModificationUtil
import com.intellij.openapi.editor.actionSystem.EditorActionManager
import com.intellij.openapi.editor.event.DocumentEvent
import com.intellij.openapi.editor.impl.DocumentImpl
import com.intellij.psi.PsiFile
import com.jetbrains.rd.framework.IRdCall
import com.jetbrains.rd.ide.model.CompleteData
import com.jetbrains.rd.ide.model.CompletionItem
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.lifetime.LifetimeDefinition
import com.jetbrains.rdclient.FrontendBundle
import com.jetbrains.rdclient.RiderOnly
import com.jetbrains.rdclient.completion.ProtocolLookupItemBase
import com.jetbrains.rdclient.document.getEditorSynchronizer
import com.jetbrains.rdclient.document.getTextControlModel
import com.jetbrains.rdclient.patches.isTypingSessionEnabled
import com.jetbrains.rdclient.services.IdeBackend
import com.jetbrains.rdclient.util.idea.collectDocumentChanges
import com.jetbrains.rdclient.util.idea.executeAction
import com.jetbrains.rdclient.util.idea.hasMultipleEditPoints
import com.jetbrains.rider.editorActions.ITypingSessions
import com.jetbrains.rider.editorActions.TypingSessions
import com.jetbrains.rider.editors.createSelectionRange
import com.jetbrains.rider.editors.getPsiFile
import com.jetbrains.rider.template.RiderLiveTemplateHost
import java.util.concurrent.atomic.AtomicReference
import kotlin.io.use

/**
 * completeItem is the backend call that takes CompleteData and returns a Boolean; it is invoked
 * with start on the asynchronous path and through callSynchronously on the synced path.
 */
@RiderOnly
open class ProtocolLookupItem(val session: ClientProjectSession, completionItem: CompletionItem, private val completeItem: IRdCall<in CompleteData, Boolean>, sessionLifetime: Lifetime) : ProtocolLookupItemBase(completionItem, sessionLifetime) {

  init {
    // Set once per item, so the completion handler receives this item's DIRECT_INSERTION flag.
    putUserData(CodeCompletionHandlerBase.DIRECT_INSERTION, true)
  }

  /**
   * Decided by the backend through the item's own flag rather than computed on the frontend.
   */
  override fun isWorthShowingInAutoPopup(): Boolean = completionItem.worthShowingInAutoPopup

  /**
   * The result tells handleInsert whether to go on to the completion-char handling. If there are
   * several edit points while a typing session is active, the session is force-closed and false is
   * returned, so nothing is inserted. Otherwise the asynchronous path is used only when typing
   * sessions are enabled and there is a single edit point; every other case takes the synced path.
   */
  private fun insertCompletion(completionChar: Char, editor: Editor): Boolean {
    val enabled = TypingSessions.isEnabled(session)
    val multipleEditPoints = hasMultipleEditPoints(editor)
    if (multipleEditPoints) {
      val typingSessions = TypingSessions.getInstance(session)
      if (typingSessions.hasActiveSession()) {
        logger.error("There are multiple edit points, but typing session doesn't support this mode.")
        typingSessions.forceCloseActiveSession("multiple edit points is not supported")
        return false
      }
    }
    logger.debug("Typing session is enabled : $enabled")
    return if (enabled && !multipleEditPoints) {
      asyncBackendInsertion(completionChar, editor)
    } else {
      insertSynced(completionChar, editor)
    }
  }

  /**
   * Returns true only for '\r', because useTabForCompletion is false only for that character.
   * handleInsert then runs complete statement, and for every other character it does nothing more.
   */
  protected open fun asyncBackendInsertion(completionChar: Char, editor: Editor) : Boolean {
    if (hasMultipleEditPoints(editor)) {
      throw IllegalArgumentException("Async complete item doesn't support multiple edit points yet");
    }

    val completionHost = FrontendCompletionHost.getInstance(this.session.project)
    completionHost.beforeCompletionItemInserted(this.session)

    val file = editor.getPsiFile() ?: throw IllegalStateException("cannot get psi file when completing item " + displayName)

    val text = guessPastedText(completionChar)
    // When this is null, the session-bound insert and the wait below are both skipped.
    val typingSession : ITypingSessions? = if (isTypingSessionEnabled()) { TypingSessions.getInstance(session) } else { null }
    val useTabForCompletion = completionChar != '\r';

    // Runs before the cookie is taken and before any document change or backend call.
    checkLifetime()

    // use closes the cookie even when the insert or the wait throws.
    completionHost.getCompleteItemCookie(editor).use {

      // Start the backend insertion inside the typing session
      val stubInsert = !completionItem.asyncBehaviorAllowed;
      // stubInsert is passed as runPreemptiveInsert's runPlainCompletion. The guessed text is
      // pasted only when the item allows async behavior; the backend call starts in both cases,
      // tagged with the session's undo marker.
      typingSession?.executeUnderSessionWithNextTimestamp (editor, { undoMarker -> runPreemptiveInsert(stubInsert, this, completionChar, text, editor, file, completionHost, useTabForCompletion, undoMarker) })

      // Wait for the typing session to terminate
      if (stubInsert || !useTabForCompletion) {
        // The wait happens when the item forbids async behavior or the character is '\r'.
        // Terminating cancelLifetime in finally ends the live-template suppression even if the
        // wait throws.
        val cancelLifetime = LifetimeDefinition()
        try {
          val sessionLifetime = cancelLifetime.lifetime
          if (stubInsert) {
            // Suppress live templates while waiting
            RiderLiveTemplateHost.getInstance(this.session.project).suppressor.suppress(sessionLifetime)
          }
          typingSession?.waitForSessionTermination("Complete sync item")
        } finally {
          cancelLifetime.terminate();
        }
      }
    }
    // Only the complete-statement char needs further handling
    return !useTabForCompletion
  }

  /**
   * The backend's speculativeInsert wins when present. Otherwise the lookup string is used, and
   * the greedy regex reduces everything from the first '<' to the last '>' to "<>". For example,
   * "Dictionary<K, V>" with ';' becomes "Dictionary<>;". A special completion char is not
   * appended.
   */
  protected fun guessPastedText(completionChar: Char): String {
    var text = completionItem.speculativeInsert
    if (text != null) {
      return text
    }

    // Collapse generic arguments to '<>'
    text = lookupString
    if (text.contains('>')) {
      text = "<.+>".toRegex().replace(text, "<>")
    }

    return text + (if (!LookupEvent.isSpecialCompletionChar(completionChar)) completionChar else "")
  }

  /**
   * Calls that share a group id are merged for undo. runPreemptiveInsert passes a fresh id from
   * nextGroupId each time.
   */
  protected fun insertPlainCompletionString(completionChar: Char, text: String, editor: Editor, psiFile: PsiFile, completionHost: FrontendCompletionHost, groupId: String) {
    WriteCommandAction.writeCommandAction(session.project)
      .withName(FrontendBundle.message("complete.command"))
      .withGroupId(groupId)
      .run<Throwable> { insertAtCaret(editor, completionHost, psiFile, this, text, completionChar) }
  }

  /**
   * Everything captured before the backend call describes the document as it was before the
   * insert: the synced caret and its offset, the session offset, the first caret line, the prefix,
   * a text copy and all caret offsets. Only changes made during callBackendInsert are collected.
   * If the call never stored a result, the method returns true.
   */
  private fun insertSynced(completionChar: Char, editor: Editor) : Boolean{
    val success = AtomicReference<Boolean?>()
    val completionHost = FrontendCompletionHost.getInstance(this.session.project)
    completionHost.beforeCompletionItemInserted(this.session)

    val file = editor.getPsiFile() ?: throw IllegalStateException("cannot get psi file when completing item " + displayName)
    val caret = getSyncedCaret(editor)
    val caretOffset = caret.offset
    val sessionOffset = getCurrentOffsetSafe(getTextControlModel(editor))

    // This is the topmost caret line, or 0 if there are no carets; changes on lines above it are
    // treated as odd changes below.
    val firstCaretLineNumber = editor.caretModel.allCarets.map { it.logicalPosition.line }.minOrNull() ?: 0

    val syncedOffsetPrefix = completionHost.getCompletionPrefix(caretOffset, editor.document, file, sessionOffset, editor)

    // The copy keeps pre-insert line numbers, so change offsets can be mapped to lines after the
    // real document has changed.
    val documentCopy = DocumentImpl(editor.document.text, true, false)
    val caretOffsetsIncludingSynced = editor.caretModel.allCarets.map { it.offset }

    val changes = collectDocumentChanges(editor.document) {
      callBackendInsert(this, editor, completionChar, success)
    }

    syncOtherCarets(editor, changes, documentCopy, firstCaretLineNumber, caretOffset, caret, file, syncedOffsetPrefix, sessionOffset, caretOffsetsIncludingSynced)
    return success.get() ?: true
  }

  /**
   * Runs only when more than one caret is left. oddChanges are changes that fall inside the copied
   * text on a line above the first caret; oddAbove holds all the others. oddBelow holds the
   * changes after the last odd change, and is empty when there are none because the index becomes
   * Int.MAX_VALUE. oddChangesDelta is the net length those odd changes added.
   */
  private fun syncOtherCarets(editor: Editor, changes: List<DocumentEvent>, documentCopy: DocumentImpl, firstCaretLineNumber: Int, initialSyncedOffset: Int, syncedCaret: Caret, psiFile: PsiFile, syncedOffsetPrefix: String, currentSessionOffset: Int, caretOffsets: List<Int>) {
    if (editor.caretModel.allCarets.size > 1) {
      val oddAbove = changes.filterNot { it.offset <= documentCopy.textLength && documentCopy.getLineNumber(it.offset) < firstCaretLineNumber }
      val oddChanges = changes - oddAbove
      val oddChangesIndex = if(oddChanges.isEmpty()) Int.MAX_VALUE else changes.indexOf(oddChanges.last())
      val oddBelow = changes.filter { changes.indexOf(it) > oddChangesIndex }
      val oddChangesDelta = computeLengthDelta(oddChanges)

      // The backend edit can invalidate the synced caret, and then it is rebuilt from the recorded
      // offsets.
      val actualCaret = if (syncedCaret.isValid) {
        syncedCaret
      } else {
        restorePrimaryCaret(editor, initialSyncedOffset, oddChangesDelta, oddAbove, caretOffsets)
      }

      editor.selectionModel.removeSelection(true)
      // This is how far the synced caret moved, not counting the shift from odd changes. Example:
      // it started at 100, odd changes added 10, and it is now at 118, so the value is 8 and each
      // other caret is later moved by 8 past its old offset.
      val initialSyncedOffsetRelativeToLine = actualCaret.offset - initialSyncedOffset - oddChangesDelta
      WriteCommandAction.writeCommandAction(session.project)
        .withName(FrontendBundle.message("complete.command"))
        .run<Throwable> {
          editor.caretModel.runForEachCaret {
            if (it != actualCaret) {
              // Each other caret gets its own prefix. When that prefix differs from the synced
              // one, it is rewritten so the replayed changes land on the same text.
              val offset = FrontendCompletionHost.getInstance(session.project).getCompletionPrefix(it.offset, editor.document, psiFile, currentSessionOffset)
              if (offset != syncedOffsetPrefix) {
                editor.document.replaceString(it.offset - offset.length, it.offset, syncedOffsetPrefix)
              }

              val logicalPosition = it.offset
              // logicalPosition holds the caret's offset from before the replay. The changes are
              // shifted by this caret's distance from the synced caret's starting offset.
              val correctedChanges = buildCaretChanges(oddChangesDelta, oddBelow, it.offset - initialSyncedOffset, oddAbove)
              applyChanges(editor.document, correctedChanges)
              it.moveToOffset(logicalPosition + initialSyncedOffsetRelativeToLine)
            }
          }
        }
    }
  }

  /**
   * After the secondary carets are removed, only the primary caret remains to test. If it is not
   * at or past the synced offset plus oddChangesDelta, NoSuchElementException is thrown. Otherwise
   * the other recorded carets are added back, skipping the synced offset and shifting each by both
   * deltas.
   */
  private fun restorePrimaryCaret(editor: Editor, initialSyncedOffset: Int, oddChangesDelta: Int, oddAbove: List<DocumentEvent>, caretOffsets: List<Int>): Caret {
    editor.caretModel.removeSecondaryCarets()
    val oddAboveDelta = computeLengthDelta(oddAbove)

    for (caret in editor.caretModel.allCarets) {
      if (caret.offset >= initialSyncedOffset + oddChangesDelta) {
        val newPrimaryOffset = caret.offset
        val caretOfLine = editor.caretModel.primaryCaret
        caretOfLine.moveToOffset(newPrimaryOffset)

        // restore the secondary carets
        caretOffsets
          .filter { it != initialSyncedOffset }
          .forEach {
            val offsetToVisualPosition = it + oddAboveDelta + oddChangesDelta
            editor.caretModel.addCaret(editor.offsetToVisualPosition(offsetToVisualPosition))
          }
        return caretOfLine
      }
    }

    throw NoSuchElementException("Collection contains no element matching the predicate.")
  }

  /**
   * Changes are applied in list order, each replacing oldFragment's length at newOffset with
   * newFragment.
   */
  private fun applyChanges(document: Document, correctedChanges: List<MyChange>) {
    for (correctedChange in correctedChanges) {
      document.replaceString(correctedChange.newOffset, correctedChange.newOffset + correctedChange.oldFragment.length, correctedChange.newFragment)
    }
  }

  /**
   * Each oddAbove event is moved by relativeOffset, and events that also appear in oddBelow are
   * pulled back by oddChangesDelta. Example: an event at 120 with relativeOffset 50 and delta 10,
   * found in oddBelow, lands at 160.
   */
  private fun buildCaretChanges(oddChangesDelta: Int, oddBelow: List<DocumentEvent>, relativeOffset: Int, oddAbove: List<DocumentEvent>): List<MyChange> {
    val correctedChanges = oddAbove.map {
      var newOffsetForEvent = relativeOffset + it.offset
      if (oddBelow.contains(it)) {
        newOffsetForEvent -= oddChangesDelta
      }

      MyChange(it.document, newOffsetForEvent, it.oldFragment, it.newFragment, it.oldTimeStamp, it.isWholeTextReplaced)
    }
    return correctedChanges
  }

  override fun handleInsert(context: InsertionContext) {
    val editor = context.editor // do not inline
    val completionChar = context.completionChar
    // Follow-up handling runs only when insertCompletion returned true.
    if (insertCompletion(completionChar, context.editor)) {
      if (context.completionChar == '\r') {
        CommandProcessor.getInstance().executeCommand(
          context.project,
          Runnable {
            completeStatement(context)
          },
          FrontendBundle.message("complete.statement.command"),
          null)
      } else if (!LookupEvent.isSpecialCompletionChar(context.completionChar)) {
        ApplicationManager.getApplication().runWriteAction {
          typeCompletionChar(editor, context)
        }
      }
    }
  }

  /**
   * The editor must have a synchronizer. Among the carets on the line of the selection anchor, the
   * first one in the comparator's order is taken. If no caret is on that line, the method throws.
   */
  private fun getSyncedCaret(editor: Editor): Caret {
    editor.getEditorSynchronizer() ?: throw IllegalStateException("calling completion for the non-synced editor")
    val selectionRange = editor.caretModel.createSelectionRange()
    val lineOfLookupCaret = editor.offsetToLogicalPosition(selectionRange.selectionAnchor.offset).line
    val syncedCaret = editor.caretModel.allCarets
        .sortedWith(ProtocolLookupItemGetSyncedCaretInlinedSortedByClosure<Caret>())
        .firstOrNull { it.logicalPosition.line == lineOfLookupCaret }
      ?: throw IllegalStateException("cannot find synced frontend caret")
    return syncedCaret
  }

  private fun completeStatement(context: InsertionContext) {
    val editor = context.editor
    // Runs the EditorCompleteStatement action; handleInsert wraps it in its own command.
    executeAction(editor, "EditorCompleteStatement")
  }

  private fun typeCompletionChar(editor: Editor, context: InsertionContext) {
    val dataContext = DataManager.getInstance().getDataContext(editor.contentComponent)
    // Sends the character through the typed-action handler, as if the user had typed it, using the
    // editor component's data context.
    EditorActionManager.getInstance().getTypedAction().getHandler().execute(editor, context.completionChar, dataContext)
  }

  /**
   * Returns how many characters before the caret get replaced. When itemText has exactly one dot,
   * its last part starts with the prefix, and there is a space before the caret, the whole dotted
   * run after the space is covered. Example: in "x = Foo.Ba" with the caret at 10 and item
   * "Foo.Bar", the last space is at 3, so the result is 10 - 4 = 6, which covers "Foo.Ba". Every
   * other case uses the prefix length.
   */
  private fun computeReplaceLength(prefix: String, itemText: String,document: Document,caretOffset: Int): Int {
    val jetlist = itemText.split('.')
    if (jetlist.size != 2) return prefix.length
    if (!jetlist.last().startsWith(prefix)) return prefix.length
    val lastSpace = document.text.subSequence(0, caretOffset).lastIndexOf(' ')
    if (lastSpace < 0) return prefix.length
    val prev = document.text.subSequence(lastSpace, caretOffset)
    val ind = prev.indexOfLast { !Character.isJavaIdentifierPart(it) && it != '.' }
    if (ind < 0) return prefix.length
    val ret = caretOffset - (ind + lastSpace + 1)
    if (ret < 0) return prefix.length
    return ret
  }

  /**
   * This is the net length change. Inserting 5 characters and replacing 3 with 1 gives 5 + (1 - 3)
   * = 3.
   */
  private fun computeLengthDelta(changes: List<DocumentEvent>) =
    changes.fold(0) { acc: Int, e: DocumentEvent ->
      acc + e.newLength - e.oldLength
    }

  companion object {
    private val logger = Logger.getInstance(ProtocolLookupItem::class.java)

    /**
     * A counter shared by every instance; each nextGroupId call reads it and then increments it.
     */
    private var NEXT_GROUP_ID = 0

    /**
     * Successive calls return "Complete0", then "Complete1", and so on.
     */
    fun nextGroupId() = "Complete${NEXT_GROUP_ID++}"

    /**
     * start launches the backend call without waiting for its result. useTabForCompletion travels
     * to the backend inside CompleteData.
     */
    private fun runPreemptiveInsert(runPlainCompletion: Boolean, item: ProtocolLookupItem, completionChar: Char, text: String, editor: Editor, file: PsiFile, completionHost: FrontendCompletionHost, useTabForCompletion: Boolean, undoMarker: Int) {
      if (logger.isTraceEnabled) {
        logger.trace("Start preemptive handleInsert. Completion char: '$completionChar'. Id: ${item.completionItem.id} " + "ShortName: ${item.completionItem.shortText}")
      }
      if (!runPlainCompletion) {
        item.insertPlainCompletionString(completionChar, text, editor, file, completionHost, ProtocolLookupItem.nextGroupId())
      }
      val completeData = CompleteData(item.completionItem, completionChar, undoMarker, useTabForCompletion)
      item.completeItem.start(completeData)
    }

    /**
     * The selection runs from the completion start, or from the selection start if there is a
     * selection, minus the replace length. For '\t' it ends at the identifier end, otherwise at
     * that same start. insertStringAtCaret then replaces the selection with the text.
     */
    private fun insertAtCaret(editor: Editor, completionHost: FrontendCompletionHost, file: PsiFile, item: ProtocolLookupItem, text: String, completionChar: Char) {
      val sessionOffset = getCurrentOffsetSafe(getTextControlModel(editor))
      val caretOfLine = editor.caretModel.primaryCaret
      val offsetToFix = if (caretOfLine.hasSelection()) caretOfLine.selectionStart else caretOfLine.offset
      val offset = completionHost.getCompletionPrefix(offsetToFix, editor.document, file, sessionOffset, editor)
      caretOfLine.setSelection(offsetToFix - item.computeReplaceLength(offset, text, editor.document, offsetToFix), if (completionChar == '\t') completionHost.getIdentifierEnd(caretOfLine, editor, file) else offsetToFix )
      EditorModificationUtil.insertStringAtCaret(editor, text, true, true)
    }

    /**
     * Blocks until the backend answers within the item's sessionLifetime, with no undo marker. The
     * result goes into success, which insertSynced reads once the recorded changes are replayed.
     */
    private fun callBackendInsert(item: ProtocolLookupItem, editor: Editor, completionChar: Char, success: AtomicReference<Boolean?>) {
      FrontendCompletionHost.getInstance(item.session.project).getCompleteItemCookie(editor).use {
        logger.info("Start handleInsert. Completion char: '$completionChar'. Id: ${item.completionItem.id} ShortName: ${item.completionItem.shortText}")
        item.checkLifetime()
        val completeData = CompleteData(item.completionItem, completionChar, null, false)
        success.set(IdeBackend.getInstance(item.session.project).callSynchronously(item.completeItem, completeData, item.sessionLifetime))
        logger.info("End handleInsert. Completion char: '$completionChar'. Id: ${item.completionItem.id}")
      }
    }
  }
}
