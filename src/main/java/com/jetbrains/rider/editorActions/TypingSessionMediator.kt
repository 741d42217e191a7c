/*
 * Runs one typing session between the editor and the backend: operations are sent right away, or
 * queued while the suppressor holds them, and each one is stamped with a global timestamp. The
 * backend's ack of the latest timestamp commits the remote version. Remote and local changes from
 * the document and editor typing sessions are collected into two modification maps and
 * last-selection fields. At commit these are diffed against the text captured at session start and
 * either fair-merged or applied directly. Caret, selection and before-change document events
 * arriving outside allowModifications close the session with a rollback, and both outcomes fire
 * sessionFinishedSignal and terminate the session lifetime.
 */
package com.jetbrains.rider.editorActions

import com.intellij.openapi.Disposable
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.application.runWriteAction
import com.intellij.openapi.client.ClientAppSession
import com.intellij.openapi.command.CommandProcessor
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.EditorModificationUtil
import com.intellij.openapi.editor.event.CaretEvent
import com.intellij.openapi.editor.event.CaretListener
import com.intellij.openapi.editor.event.DocumentEvent
import com.intellij.openapi.editor.event.DocumentListener
import com.intellij.openapi.editor.event.SelectionEvent
import com.intellij.openapi.editor.event.SelectionListener
import com.intellij.openapi.editor.impl.EditorImpl
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.util.use
import com.intellij.util.text.CharArrayUtil
import com.jetbrains.rd.ide.Suppressor
import com.jetbrains.rd.ide.model.Operation
import com.jetbrains.rd.ide.model.SelectionRange
import com.jetbrains.rd.ide.model.TypedKey
import com.jetbrains.rd.ide.model.TypingSessionState
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.lifetime.isAlive
import com.jetbrains.rd.util.reactive.Signal
import com.jetbrains.rd.util.reactive.fire
import com.jetbrains.rd.util.string.printToString
import com.jetbrains.rdclient.RiderOnly
import com.jetbrains.rdclient.document.textControlId
import com.jetbrains.rider.document.TextBufferDocumentSynchronizer
import com.jetbrains.rider.editors.EditorSynchronizerWithTypingSession
import com.jetbrains.rider.editors.applyTo

@RiderOnly
class TypingSessionMediator(
  private val logger: Logger,
  private val sessionState: TypingSessionState,
  val editor: Editor,
  private val editorSynchronizer: EditorSynchronizerWithTypingSession,
  private val documentSynchronizer: TextBufferDocumentSynchronizer,
  private val suppressor: Suppressor,
  val session: ClientAppSession
) : DocumentListener, CaretListener, SelectionListener {
  companion object {
    /**
     * Shared by every mediator instance, so timestamps keep increasing across sessions; the first
     * call to nextTimestamp returns 1.
     */
    private var timestamp = 0

    fun nextTimestamp(): Int {
      timestamp++
      return timestamp
    }
  }

  /**
   * Nested in the text control lifetime, so the session also ends with the text control;
   * terminating it ends the advise subscriptions in init and both typing sessions started below.
   */
  private val sessionLifetimeDefinition = editorSynchronizer.textControlLifetime.createNested()
  val lifetime: Lifetime
    get() = sessionLifetimeDefinition.lifetime

  private val editorTypingSession = editorSynchronizer.startTypingSession(lifetime)
  private val documentTypingSession = documentSynchronizer.startTypingSession(lifetime)
  /**
   * Filled from remote and local change events; their diff against initialText yields the range
   * pairs applied at commit.
   */
  private val remoteComposedChanges = TextModificationMap()
  private val localComposedChanges = TextModificationMap()
  private var operationNumber = 0
  /**
   * Timestamp of the most recent operation; only an ack carrying this value commits.
   */
  private var lastTimestamp = 0
  private var isSingleOperation = true
  /**
   * Fair merging is used only while the session holds a single operation; the second operation
   * terminates this nested lifetime.
   */
  private val fairMergeStrategyDef = lifetime.createNested()
  private val fairMergeStrategy = FairMergeStrategy(
    fairMergeStrategyDef,
    editor,
    session,
    documentTypingSession,
    editorTypingSession
  )

  /**
   * Immutable snapshot of the document at session start, the common baseline for diffing the two
   * change maps.
   */
  private val initialText = CharArrayUtil.createImmutableCharSequence(editor.document.immutableCharSequence)
  private var lastRemoteSelection: SelectionRange? = null
  private var lastLocalSelection: SelectionRange? = null
  /**
   * True only while the mediator itself is changing the editor, so the listener callbacks below
   * ignore those events instead of closing the session.
   */
  private var expectedChange = false
  private val queuedOperations = mutableListOf<Operation>()
  internal val sessionFinishedSignal = Signal<CommitResult>()
  var hasWritableTypingAssist = false
    private set

  val id get() = sessionState.id

  init {
    documentTypingSession.onRemoteChange.advise(lifetime) { remoteComposedChanges.add(it.toTextChange()) }
    documentTypingSession.onLocalChange.advise(lifetime) { localComposedChanges.add(it.toTextChange()) }

    editorTypingSession.onRemoteChange.advise(lifetime) { lastRemoteSelection = it }
    editorTypingSession.onLocalChange.advise(lifetime) { lastLocalSelection = it }

    sessionState.ack.advise(lifetime, TypingSessionMediatorClosure5(this))
    // A backend close rolls the session back to the local version.
    sessionState.close.advise(lifetime) {
      close("backend error")
    }
  }

  internal fun receiveOperationAck(remoteTimestamp: Int) {
    // Only the ack for this session's most recent timestamp commits; an ack for an earlier operation is stale
    // because later operations are still in flight, so it is dropped.
    if (lastTimestamp != remoteTimestamp) {
      if (logger.isTraceEnabled)
        logger.trace("localTimestamp ($lastTimestamp) != remoteTimestamp ($remoteTimestamp)")
      return
    }

    // By the time the matching ack arrives, no suppressed operation may still be waiting; a
    // failure is only logged through the logger's assertion.
    assertQueuedOperationsEmpty()

    documentSynchronizer.assertEmptyChangesQueue()
    editorSynchronizer.assertEmptyChangesQueue()

    withEditorRepairing {
      commitRemoteVersion()
    }
  }

  private fun assertQueuedOperationsEmpty() {
    logger.assertTrue(queuedOperations.isEmpty(), "queuedOperations.isEmpty()")
  }

  private fun commitRemoteVersion() {
    logger.trace("Committing remote version.")

    if (editor.isDisposed) {
      throw IllegalArgumentException("editor is disposed")
    }

    // Recover requests raised during the commit mark the document as corrupted; they are checked
    // after the commit.
    val requests = documentSynchronizer.accumulateRecoverRequests()
    try {
      // Edits made during the commit must not trigger the listeners, which would otherwise close
      // and roll back the session mid-commit.
      allowModifications().use {
        val textModificationPairs = TextModificationMapsDiff.build(remoteComposedChanges, localComposedChanges, initialText)
        documentTypingSession.startCommitRemoteVersion()
        editorTypingSession.startCommitRemoteVersion()

        // Commit work is needed if the diff has text pairs, or if a remote selection was reported
        // that differs from the local one; with no text pairs, only the caret and scroll are
        // updated.
        if (textModificationPairs.isNotEmpty() || lastRemoteSelection != null && lastLocalSelection != lastRemoteSelection) {
          when {
            textModificationPairs.isNotEmpty() -> {
              // With exactly one operation, FairMergeStrategy does the merge; otherwise the pairs
              // are applied in a write action that is undo-transparent, so it adds no separate
              // undo step.
              if (isSingleOperation)
                fairMergeStrategy.merge()
              else
                runWriteAction {
                  CommandProcessor.getInstance().runUndoTransparentAction {
                    applyChanges(textModificationPairs)
                    scrollToRemoteSelection()
                  }
                }
            }

            else -> {
              CommandProcessor.getInstance().runUndoTransparentAction {
                scrollToRemoteSelection()
              }
            }
          }
        }

        documentTypingSession.finishCommitRemoteVersion()
        editorTypingSession.finishCommitRemoteVersion()
      }
    }
    finally {
      // Disposed even if the commit throws, so request accumulation always stops.
      Disposer.dispose(requests)
    }

    // The thrown exception is caught by withEditorRepairing, which restores the text and caret
    // captured before the commit.
    if (requests.hasRequests) {
      sessionFinishedSignal.fire(CommitResult.Rolledback)

      throw IllegalStateException("corrupted document state")
    }
    else {
      sessionFinishedSignal.fire(CommitResult.Commited)
      sessionLifetimeDefinition.terminate()
    }
  }

  /**
   * Captures the document text and primary caret offset before running the block. On any Throwable
   * it logs it and rewrites the text inside a write action, with listeners suppressed. It then
   * moves the caret back, terminates the session if still alive, and asks for the document's
   * editor synchronization to be recovered.
   */
  private inline fun withEditorRepairing(block: () -> Unit) {
    val initialCaret = editor.caretModel.primaryCaret
    // This local snapshot is taken at ack time and shadows the session-start initialText field.
    val initialText = editor.document.immutableCharSequence
    val initialCaretPosition = initialCaret.offset

    try {
      block()
    }
    catch (t: Throwable) {
      logger.error("Repairing the document state... Please submit exception.", t)

      // repair document
      allowModifications().use {
        ApplicationManager.getApplication().runWriteAction(TypingSessionMediatorWithEditorRepairingClosure1x1(this, initialText))

        if (!editor.isDisposed)
          editor.caretModel.moveToOffset(initialCaretPosition)
      }

      if (sessionLifetimeDefinition.isAlive)
        sessionLifetimeDefinition.terminate()

      if (!editor.isDisposed) {
        val documentId = editor.textControlId?.documentId

        if (documentId != null) {
          EditorSynchronizerWithTypingSession.recoverEditorsSynchronization(documentId, session)
        }
      }
    }
  }

  private fun commitLocalVersion() {
    logger.trace("Committing local version.")

    // Tells the backend to roll back, discards the remote versions in both typing sessions, then
    // ends the lifetime before signalling Rolledback.
    sessionState.rollback.fire()
    documentTypingSession.rollbackRemoteVersion()
    editorTypingSession.rollbackRemoteVersion()

    sessionLifetimeDefinition.terminate()
    sessionFinishedSignal.fire(CommitResult.Rolledback)
  }

  fun close(reason: String) {
    // Once the lifetime has ended, after either commit path, later close calls do nothing.
    if (!lifetime.isAlive)
      return

    if (logger.isTraceEnabled)
      logger.trace("Closing typing session... |${reason}|")

    commitLocalVersion()
  }

  override fun caretPositionChanged(event: CaretEvent) {
    if (expectedChange) return
    close("caretPositionChanged event")
  }

  override fun caretAdded(event: CaretEvent) {
    if (expectedChange) return
    close("caretAdded event")
  }

  override fun caretRemoved(event: CaretEvent) {
    if (expectedChange) return
    close("caretRemoved event")
  }

  override fun selectionChanged(e: SelectionEvent) {
    if (expectedChange) return
    close("selectionChanged event")
  }

  override fun beforeDocumentChange(event: DocumentEvent) {
    if (expectedChange) return
    close("beforeDocumentChange event")
  }

  fun startAllowModifications() {
    // Nesting is not supported: a second start without an end fails the require.
    require(!expectedChange)
    expectedChange = true
  }

  fun endAllowModifications() {
    require(expectedChange)
    expectedChange = false
  }

  /**
   * Returned as a Disposable so callers can use `use`, which ends the modification window even
   * when the block throws.
   */
  fun allowModifications(): Disposable {
    startAllowModifications()
    return Disposable { endAllowModifications() }
  }

  fun getNextOperationTimestamp(): Int {
    // Example: the first call leaves isSingleOperation true and returns the next global timestamp.
    // The second call switches to direct change application and terminates the fair merge
    // lifetime, and later calls only advance the counters.
    operationNumber++

    if (operationNumber == 2) {
      isSingleOperation = false
      fairMergeStrategyDef.terminate()
    }

    lastTimestamp = nextTimestamp()
    return lastTimestamp
  }

  fun sendOperation(operation: Operation) {
    // While suppressed, operations are kept in order; flushQueuedOperations later fires them in
    // that same order.
    if (suppressor.shouldSuppress()) {
      if (logger.isTraceEnabled)
        logger.trace("Queueing operation: ${operation.printToString()} for ${sessionState.textControlId}.")

      queuedOperations.add(operation)
    }
    else {
      if (logger.isTraceEnabled)
        logger.trace("Sending operation: ${operation.printToString()} for ${sessionState.textControlId}.")

      sessionState.execute.fire(operation)
    }
  }

  fun beforeWritableOperation() {
    hasWritableTypingAssist = true
  }

  fun sendReadonlyTypedKey(typedKey: TypedKey) {
    if (logger.isTraceEnabled)
      logger.trace("Sending readonly typed key: ${typedKey.printToString()}.")

    sessionState.executeReadonlyTypeAssist.fire(typedKey)
  }

  fun flushQueuedOperations() {
    if (logger.isTraceEnabled)
      logger.trace("Flushing queued operations (${queuedOperations.size})...")

    queuedOperations.forEach { sessionState.execute.fire(it) }
    queuedOperations.clear()
  }

  private fun applyChanges(textModificationPairs: List<RangePair>) {
    val mutableDocument = editor.document

    try {
      // Caret position keeping is turned off while the pairs are applied, and the flag is cleared
      // in finally even if a change throws.
      editor.putUserData(EditorImpl.DISABLE_CARET_POSITION_KEEPING, true)

      for (pair in textModificationPairs) {
        pair.applyChange(mutableDocument)
      }
    }
    finally {
      editor.putUserData(EditorImpl.DISABLE_CARET_POSITION_KEEPING, null)
    }
  }

  private fun scrollToRemoteSelection() {
    // With no remote selection reported, this only scrolls to the current caret.
    lastRemoteSelection?.applyTo(editor)
    EditorModificationUtil.scrollToCaret(editor)
  }
}
