/*
 * Each accepted edit starts a fresh typing lifetime, and SequentialLifetimes.next() ends the
 * previous one, so only the chain from the latest edit stays active. That chain runs in a fixed
 * order: it subscribes to the completion state, hops to the event queue, waits for all documents
 * to commit, then sets a one-second alarm whose check may end the session through the preemptive
 * completion host. Every stage is bound to the same lifetime definition, so a newer edit or the
 * end of that lifetime cancels whatever stage is still pending.
 */
package com.jetbrains.rider.completion

import com.intellij.codeInsight.completion.impl.CompletionServiceImpl
import com.intellij.codeInsight.lookup.impl.LookupManagerImpl
import com.intellij.codeWithMe.ClientId
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.event.DocumentEvent
import com.intellij.openapi.editor.event.DocumentListener
import com.intellij.openapi.rd.createNestedDisposable
import com.intellij.psi.PsiDocumentManager
import com.intellij.util.Alarm
import com.intellij.util.application
import com.jetbrains.rd.ide.completion.isCompletionSessionExecuting
import com.jetbrains.rd.ide.model.CompletionSessionModel
import com.jetbrains.rd.ide.model.TextControlModel
import com.jetbrains.rd.ide.model.completionModel
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.lifetime.LifetimeDefinition
import com.jetbrains.rd.util.lifetime.SequentialLifetimes
import com.jetbrains.rd.util.lifetime.isAlive
import com.jetbrains.rdclient.document.getTextControlId

// On each typed change, waits until completion is calculated and all documents are committed,
// then terminates the session if after one second it is still current and no lookup is shown.
class CompletionSessionHeuristicsAdviceTerminateIfNoResultsTypingWithinSessionListenerClosure1x1(
    private val completionSessionLifetime: Lifetime,
    private val editor: Editor,
    private val typingSeqLifetime: SequentialLifetimes,
    private val heuristics: CompletionSessionHeuristics,
    private val textControlModel: TextControlModel,
    private val session: CompletionSessionModel
) : DocumentListener {
    override fun documentChanged(event: DocumentEvent) {
        // Once the session lifetime has ended, edits are ignored and no new typing lifetime is
        // started.
        if (!completionSessionLifetime.isAlive) return
        // Only edits from the client that owns this text control count; otherwise another client's
        // typing would restart the one-second wait.
        if (editor.getTextControlId()?.clientId != ClientId.current.value) return

        // Calling next() terminates the lifetime from the previous edit, which cancels its state
        // subscription, commit wait or alarm.
        val performInvocation = typingSeqLifetime.next()

        val completionStateData = editor.completionStateData
        // The subscription lives on performInvocation; states ordered before Completed are
        // skipped, so only a Completed or later state moves the chain forward.
        completionStateData.state.advise(performInvocation) { completionState ->
            if (completionState.order < CompletionSessionState.Completed.order) return@advise
            // The runnable is queued for later, and performInvocation may end before it runs,
            // which is why performWhenCommitted checks the lifetime again first.
            application.invokeLater {
                performWhenCommitted(
                    performInvocation,
                    completionStateData,
                    textControlModel,
                    session,
                    editor
                )
            }
        }
    }

        private fun performWhenCommitted(
            performInvocation: LifetimeDefinition,
            completionStateData: CompletionStateData,
            textControlModel: TextControlModel,
            session: CompletionSessionModel,
            editor: Editor
        ) {
            if (!performInvocation.isAlive) return
            // The commit callback can run after later edits; executeIfAlive drops it if a newer
            // edit has already ended this lifetime.
            PsiDocumentManager.getInstance(heuristics.project).performWhenAllCommitted {
              performInvocation.executeIfAlive {
                  scheduleTerminationCheck(
                      performInvocation,
                      completionStateData,
                      textControlModel,
                      session,
                      editor
                  )
              }
            }
        }

        private fun scheduleTerminationCheck(
            performInvocation: LifetimeDefinition,
            completionStateData: CompletionStateData,
            textControlModel: TextControlModel,
            session: CompletionSessionModel,
            editor: Editor
        ) {
            val logger = CompletionSessionHeuristics.logger
            if (logger.isTraceEnabled) logger.trace("ReleaseChangesIfNotUsedStrategy: document has changed and is committed, completion is calculated, waiting for 1 sec...")

            // The alarm's disposable is nested in performInvocation, so ending that lifetime
            // disposes the alarm and drops the pending request.
            val alarm =
                Alarm(performInvocation.createNestedDisposable())
            alarm.addRequest(
                {
                    terminateIfNoLookup(completionStateData, textControlModel, session, editor)
                },
                1000
            )
        }

        private fun terminateIfNoLookup(
            completionStateData: CompletionStateData,
            textControlModel: TextControlModel,
            session: CompletionSessionModel,
            editor: Editor
        ) {
            // Termination needs every check to pass: the editor still has a session, the text
            // control's current session is this same model rather than a newer one, and neither a
            // lookup nor a running completion exists.
            if (!completionStateData.hasSession) return
            if (textControlModel.completionModel.completionSession.value?.session != session) return
            if (LookupManagerImpl.getInstance(heuristics.project).activeLookup == null && CompletionServiceImpl.completionService.currentCompletion == null) {
                // A completion session still executing in the editor is left alone even when no
                // lookup is visible yet.
                if (editor.isCompletionSessionExecuting()) return

                PreemptiveCompletionHost.getInstance(heuristics.project).terminateCurrentCompletion(editor, "All items are calculated and still no lookup is shown after 1 second")
            }
        }
}
