/*
 * Attaches extra behaviour to each completion lookup that becomes active in a non-default project
 * whose editor has backend completion enabled. handleBackendLookupShown derives a lifetime from
 * the lookup. While that lifetime is alive, each document change passes its changed range to
 * vanishHighlighters, and a QuickDocLookupListener is added. When typing assistance is available
 * and there is a single edit point, each character appended to the lookup prefix is wrapped in a
 * typing-session cookie. If the editor has a completion session, a callback may hide the lookup
 * once that session ends.
 */
package com.jetbrains.rider.completion

import com.intellij.codeInsight.lookup.Lookup
import com.intellij.codeInsight.lookup.LookupManagerListener
import com.intellij.codeInsight.lookup.impl.LookupImpl
import com.intellij.codeInsight.lookup.impl.PrefixChangeListener
import com.intellij.openapi.Disposable
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.editor.event.DocumentEvent
import com.intellij.openapi.editor.event.DocumentListener
import com.intellij.openapi.project.Project
import com.intellij.openapi.rd.createNestedDisposable
import com.intellij.openapi.rd.defineNestedLifetime
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.util.TextRange
import com.jetbrains.rd.util.lifetime.isAlive
import com.jetbrains.rdclient.daemon.util.vanishHighlighters
import com.jetbrains.rdclient.patches.isTypingSessionEnabled
import com.jetbrains.rdclient.services.IdeBackend
import com.jetbrains.rdclient.util.idea.getLanguage
import com.jetbrains.rdclient.util.idea.hasMultipleEditPoints
import com.jetbrains.rider.editorActions.TypingSessions
import com.jetbrains.rider.services.RiderDefaultBackend

abstract class FrontendLookupListener(val project: Project) : LookupManagerListener {

  override fun activeLookupChanged(oldLookup: Lookup?, newLookup: Lookup?) {
    // A null newLookup, such as when a lookup closes, or a lookup that is not a LookupImpl ends
    // handling here.
    val lookup = newLookup as? LookupImpl ?: return
    if (project.isDefault) return
    val editor = lookup.editor
    val backend = IdeBackend.getInstance(project)
    if (backend.isCompletionEnabled(editor)) {
      handleBackendLookupShown(lookup, backend)
    }
  }

  /**
   * Handles a shown lookup whose editor has backend completion enabled.
   *
   * @param lookup The completion lookup, ready to be shown.
   * @param backend The backend interface.
   */
  protected open fun handleBackendLookupShown(lookup: LookupImpl, backend: IdeBackend) {
    logger.trace("handle backend lookup shown...")

    val editor = lookup.editor
    val document = editor.document
    // The lifetime is nested in the lookup, so the document listener and quick-doc listener below
    // live no longer than the lookup.
    val lifetimeDef = lookup.defineNestedLifetime()
    val lifetime = lifetimeDef.lifetime
    if (lifetime.isAlive) {
      document.addDocumentListener(object : DocumentListener {
        override fun beforeDocumentChange(event: DocumentEvent) {}

        override fun documentChanged(event: DocumentEvent) {
          // The listener is removed through the nested disposable, and this check still skips work
          // once the lifetime has ended.
          if (!lifetime.isAlive) return
          if (event.document.isInBulkUpdate) {
            logger.trace("Skip vanishing highlighters during bulk update. Event : $event")
            return
          }
          // The range covers only the inserted text: inserting "abc" at offset 10 gives 10..13,
          // and a pure deletion gives an empty range at the offset.
          val range = TextRange.from(event.offset, event.newLength)
          vanishHighlighters(lifetime, range, editor)
        }
      }, lifetime.createNestedDisposable())

      lookup.addLookupListener(QuickDocLookupListener(lifetime, lookup))
    }

    val backendDefault = backend as RiderDefaultBackend
    // All three conditions must hold, and the typed handler is looked up at the current caret
    // offset.
    val hasTypingAssistance = isTypingSessionEnabled() &&
                              backendDefault.getTypedHandler(editor, editor.caretModel.offset) != null &&
                              TypingSessions.isEnabled(project)
    if (hasTypingAssistance) {
      val typingSessions = TypingSessions.getInstance(project)
      // With multiple edit points no prefix listener is added, and an already active typing
      // session is force-closed and logged as an error.
      if (hasMultipleEditPoints(editor)) {
        if (typingSessions.hasActiveSession()) {
          logger.error("There are multiple edit points, but typing session doesn't support this mode.")
          typingSessions.forceCloseActiveSession("multiple edit points is not supported")
        }
      } else {
        lookup.addPrefixChangeListener(object : PrefixChangeListener {
          // Holds the cookie for one character between beforeAppend and the matching afterAppend.
          private var tracker: Disposable? = null

          override fun beforeAppend(c: Char) {
            tracker = typingSessions.typeCharCookie(c, editor, project)
            // Registering with the lookup disposes the cookie together with the lookup if
            // afterAppend never runs.
            Disposer.register(lookup, tracker!!)
          }
          override fun afterAppend(c: Char) {
            val t = tracker
            tracker = null
            // This needs a preceding beforeAppend, because the !! fails when tracker is null.
            Disposer.dispose(t!!)
          }
        }, lookup)
      }
    }

    // Without a resolved language, the session-termination hook below is never registered.
    val language = editor.getLanguage() ?: return
    val autoPopup = backendDefault.getAutoPopupBackendSupportPolicy(language)
    val trustBackend = autoPopup == AutoPopupBackendSupportPolicy.TRUST_BACKEND

    // When the current session terminates, hide the lookup if it has no items and the backend is trusted.
    val completionHost = FrontendCompletionHost.getInstance(project)
    // The hook is registered only when a session exists at the moment the lookup is shown.
    val completionState = getCompletionStateData(editor)
    if (completionState.hasSession) {
      completionHost.onCurrentSessionTerminated(editor) {
        // Both conditions are checked when the session terminates, not when the lookup is shown.
        if (!hasMultipleEditPoints(editor) && lookup.items.isEmpty()) {
          if (trustBackend) {
            logger.trace("hiding lookup due to session termination")
            lookup.hideLookup(false)
          }
        }
      }
    }
  }

  companion object {
    val logger = Logger.getInstance(FrontendLookupListener::class.java)
  }
}
