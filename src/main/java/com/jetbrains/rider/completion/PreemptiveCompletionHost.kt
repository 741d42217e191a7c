/*
 * Runs backend completion preemptively while the user types, so results are ready before the
 * lookup is requested. tryScheduleCompletion ends the current session and queues a delayed update.
 * After the timer fires, that update calls restartRightAway under a write-intent read action,
 * which drops any other pending updates before delegating to the base host. shouldBeTriggered and
 * shouldRestartCompletionSession decide whether a session may start or must be replaced.
 * completionStarted keeps the last focused editor suppressed for the session's lifetime, and
 * beforeCompletionItemInserted releases that suppression before an item is inserted.
 */
package com.jetbrains.rider.completion

import com.intellij.codeInsight.completion.CompletionType
import com.intellij.codeInsight.completion.CompletionUtil
import com.intellij.ide.PowerSaveMode
import com.intellij.ide.ui.UISettings
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.client.ClientProjectSession
import com.intellij.openapi.diagnostic.rethrowControlFlowException
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.diagnostic.debug
import com.intellij.openapi.editor.Document
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.project.Project
import com.intellij.psi.PsiDocumentManager
import com.intellij.psi.PsiFile
import com.intellij.util.ui.update.MergingUpdateQueue
import com.intellij.util.ui.update.Update
import com.jetbrains.rd.ide.model.completionModel
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rdclient.document.getTextControlModel
import com.jetbrains.rider.editorActions.TypingSessions
import com.jetbrains.rider.editors.LastFocusedEditorSuppressor
import org.jetbrains.annotations.TestOnly

abstract class PreemptiveCompletionHost(project: Project) : FrontendCompletionHost(project) {

  companion object {
    val logger = Logger.getInstance(PreemptiveCompletionHost::class.java)
    fun getInstance(project: Project): PreemptiveCompletionHost = FrontendCompletionHost.getInstance(project) as PreemptiveCompletionHost
  }

  /**
   * Runs on the dispatch thread with a 10 ms merge span and is disposed with this host; because
   * the timer restarts on every add, a burst of keystrokes delays the run until typing pauses for
   * 10 ms.
   */
  protected val preemptiveCompletionQueue = MergingUpdateQueue(
    "preemptiveCompletionQueue", 10,
    true, MergingUpdateQueue.ANY_COMPONENT, this, null, true
  ).setRestartTimerOnAdd(true)

  init {
    if (isTypingSessionCompletionPreemptivenessEnabled()) {
      // With passThrough off, queued updates wait for the timer instead of running immediately.
      preemptiveCompletionQueue.passThrough = false
      UISettings.getInstance().maxLookupWidth = 1000
    }
  }

  override fun restartRightAway(editor: Editor, completionParameters: CompletionSessionParameters) {
    // Both guards must pass before pending queued restarts are cancelled, so a rejected call
    // leaves the queue untouched.
    if (!isTypingSessionCompletionPreemptivenessEnabled()) return
    if (!LastFocusedEditorSuppressor.getInstance(project).maySuppress) return
    // Drops any still-waiting queued restart so the session is not started twice.
    preemptiveCompletionQueue.cancelAllUpdates()
    super.restartRightAway(editor, completionParameters)
  }

  fun tryScheduleCompletion(editor: Editor, reason: String) {

    if (!isTypingSessionCompletionPreemptivenessEnabled()) return

    // While the session is marked to be saved, it is left alone and nothing is queued.
    if (getCompletionStateData(editor).saveSession) {
      logger.takeIf { it.isTraceEnabled }?.trace("trying to terminate current session while it's frozen")
      return
    }

    // The old session ends now, not when the queued update runs, so its results never outlive the
    // edit that triggered this call.
    terminateCurrentCompletion(editor, reason)

    logger.trace("queueing preemptive background completion...")

    // Updates queued under this same name are merged, so only one restart runs per pause in
    // typing.
    preemptiveCompletionQueue.queue(object : Update("perform preemptive completion") {
      override fun run() {
        ApplicationManager.getApplication().runWriteIntentReadAction<Unit, Throwable> {
          // Always restarts as basic completion with invocation count 0, the same as an automatic
          // popup.
          restartRightAway(editor, CompletionSessionParameters(CompletionType.BASIC, 0))
        }
      }
    })
  }

  override fun adjustCompletionType(completionType: CompletionType, invocationCount: Int): CompletionType {
    return completionType
  }

  @TestOnly
  fun flushSessionQueue() {
    preemptiveCompletionQueue.flush()
  }

  override fun shouldBeTriggered(editor: Editor, type: CompletionType): Boolean {

    if (!super.shouldBeTriggered(editor, type))
      return false

    // Gives up while the typing session is unsynced; a later schedule retries once it has caught
    // up.
    if (!TypingSessions.getInstance(project).isTypingSessionSynced) {
      logger.debug { "trying to restart current session while typing session is not synced" }
      return false
    }

    val file = PsiDocumentManager.getInstance(project).getPsiFile(editor.document) ?: return false

    // The first strategy for the file's language that forbids completion vetoes it; a strategy
    // that throws is logged and skipped, and the loop moves on to the next one.
    for (sessionStrategy in CompletionSessionStrategy.extensions.allForLanguage(file.language)) {
      try {
        if (sessionStrategy.shouldForbidCompletion(editor, type)) {
          logger.takeIf { it.isTraceEnabled }?.trace("Completion session was forbidden by '${sessionStrategy::class.java.name}'")
          return false
        }
      } catch (e: Throwable) {
        // Control-flow exceptions such as cancellation propagate instead of being logged as
        // errors.
        rethrowControlFlowException(e)
        logger.error("Error while calling shouldForbidCompletion API for '${sessionStrategy::class.java.name}' for type '${type}'", e)
      }
    }

    return true
  }

  override fun shouldRestartCompletionSession(editor: Editor, completionType: CompletionType, isAutoPopup: Boolean, customPrefix: String?, customHost: String?) : Boolean {
    val currentCompletionMode = getTextControlModel(editor)?.completionModel?.completionSession?.value?.parameters
    val data = getCompletionStateData(editor)

    logger.takeIf { it.isTraceEnabled }?.trace("""
        shouldRestartCompletionSession state
        currentCompletionMode : ${currentCompletionMode?.mode}
        currentCompletionMode.isAutoCompletion : ${currentCompletionMode?.isAutoCompletion}
        isAutoPopup : $isAutoPopup
        customPrefix : $customPrefix
        currentCompletionMode : ${currentCompletionMode?.prefix}
        currentCompletionMode.customBackendParams : ${currentCompletionMode?.customBackendParams}
      """.trimIndent())

    // The session state is read under the data lock so it cannot change mid-check.
    synchronized(data.lock) {
      // For example, an explicit invocation (isAutoPopup false) over a running auto-completion
      // session forces a restart; a null custom host and null backend params both compare as
      // empty, so they count as equal.
      return data.state.value == CompletionSessionState.Inactive
             || currentCompletionMode == null
             || currentCompletionMode.mode != completionType.toModel()
             || (currentCompletionMode.isAutoCompletion && !isAutoPopup)
             || (customPrefix != null && customPrefix != currentCompletionMode.prefix)
             || (customHost ?: "") != (currentCompletionMode.customBackendParams ?: "")
    }
  }

  override fun completionStarted(sessionLifetime: Lifetime, editor: Editor, offset: Int) {
    if (!isTypingSessionCompletionPreemptivenessEnabled()) return
    // In power save mode the session runs without editor suppression.
    if (PowerSaveMode.isEnabled()) {
      logger.info("Skipping suppressing, because PowerSave mode is on.")
      return
    }

    LastFocusedEditorSuppressor.getInstance(project).suppressForLastFocusedEditorChanges(editor, sessionLifetime, "Suppression for completion synced offset $offset for editor $editor")
  }

  override fun beforeCompletionItemInserted(session: ClientProjectSession) {
    if (!isTypingSessionCompletionPreemptivenessEnabled()) return
    // Releases the suppression before the inserted text changes the editor.
    LastFocusedEditorSuppressor.getInstance(session.project).forceReleaseSuppressionForLastFocusedEditor("Completion lookup item")
  }

  /**
   * Tries three sources in order: the lookup's prefix (only when it may be trusted), a
   * region-directive prefix, and finally the identifier prefix around the offset.
   */
  override fun getCompletionPrefix(documentOffset: Int, document: Document, psiFile: PsiFile, completionOffset: Int, editor: Editor?, mayTrustLookup: Boolean): String {
    if (mayTrustLookup) {
      tryGetCompletionPrefixFromLookup(editor)?.let { return it }
    }

    val containingFile = psiFile.containingFile
    // For example, the caret after "Foo" in the line "  #region Foo" yields "#region Foo".
    getRegionPrefix(documentOffset, containingFile)?.let { return it }

    return CompletionUtil.findIdentifierPrefix(document, documentOffset, ClientCompletionSupport.getInstance().getIdentifierPart(psiFile, documentOffset, document, completionOffset), ClientCompletionSupport.getInstance().getIdentifierStart(psiFile, documentOffset, document, completionOffset))
  }
}
