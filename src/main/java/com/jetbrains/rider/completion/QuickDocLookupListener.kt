/*
 * Keeps the frontend completion host and any open quick documentation popup in step with the item
 * selected in a completion lookup. When an autopopup lookup appears, highlighters at the caret are
 * vanished. Selection changes are throttled by a Swing-thread alarm: a change with no pending
 * alarm refreshes at once and arms a 200 ms timer, later changes only record the newest item, and
 * the timer refreshes that item and re-arms while changes keep coming. A refresh forwards the
 * protocol completion item to FrontendCompletionHost and, when a documentation popup is visible,
 * asks the server-side session to fetch the quick doc again and shows the result.
 */
package com.jetbrains.rider.completion

import com.intellij.codeInsight.completion.PrioritizedLookupElement
import com.intellij.codeInsight.completion.impl.CompletionServiceImpl
import com.intellij.codeInsight.lookup.LookupElement
import com.intellij.codeInsight.lookup.LookupEvent
import com.intellij.codeInsight.lookup.LookupListener
import com.intellij.codeInsight.lookup.impl.LookupImpl
import com.intellij.lang.documentation.ide.impl.DocumentationManagementHelper
import com.intellij.lang.documentation.ide.impl.isDocumentationPopupVisible
import com.intellij.openapi.application.WriteIntentReadAction
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.rd.createNestedDisposable
import com.intellij.openapi.util.TextRange
import com.intellij.psi.PsiDocumentManager
import com.intellij.util.Alarm
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rdclient.RiderOnly
import com.jetbrains.rdclient.client.getFrontendProjectSession
import com.jetbrains.rdclient.client.protocolModel
import com.jetbrains.rdclient.completion.ProtocolLookupItemBase
import com.jetbrains.rdclient.daemon.util.vanishHighlighters
import com.jetbrains.rdclient.quickDoc.FrontendDocumentationFullSessionData
import com.jetbrains.rdclient.quickDoc.FrontendDocumentationSessionWrapper
import com.jetbrains.rider.quickDoc.FrontendQuickDocHost
import com.jetbrains.rider.quickDoc.RiderDocumentationTarget
import com.jetbrains.rd.ide.model.quickDocHostModel

@RiderOnly
class QuickDocLookupListener(private val lifetime: Lifetime, private val lookup: LookupImpl) : LookupListener {
    companion object {
        val LOG = Logger.getInstance(QuickDocLookupListener::class.java)

    }

    private val alarmDelay = 200
    /**
     * Bound to a disposable nested in the listener lifetime, so pending requests go away when the
     * lifetime ends; requestQuickDocUpdate checks isDisposed before using it.
     */
    private val alarm = Alarm(Alarm.ThreadToUse.SWING_THREAD, lifetime.createNestedDisposable())
    /**
     * True while a timer request is pending; it decides whether a selection change refreshes
     * immediately or waits for the timer.
     */
    private var isAlarmSet = false
    /**
     * Newest selected item not yet refreshed by the timer; onAlarmFired sets it to null after
     * refreshing, and the next firing then sees null and stops the cycle.
     */
    private var currentLookupElementToNotifyAbout: LookupElement? = null

    override fun lookupShown(event: LookupEvent) {
        LOG.trace("lookup shown")
        val currentCompletionProgressIndicator = CompletionServiceImpl.currentCompletionProgressIndicator
        // Only autopopup completion vanishes highlighters; an explicitly invoked lookup leaves
        // them alone.
        if (currentCompletionProgressIndicator != null && currentCompletionProgressIndicator.isAutopopupCompletion) {
            val editor = lookup.editor
            val caretOffset = editor.caretModel.offset
            // A zero-length range at the caret offset.
            vanishHighlighters(lifetime, TextRange.from(caretOffset, 0), lookup.editor)
        }
    }

    override fun currentItemChanged(event: LookupEvent) {
        var item = event.item
        // Unwrapping lets the equality check and the ProtocolLookupItemBase check in
        // refreshQuickDoc see the underlying element.
        if (item is PrioritizedLookupElement<*>) {
            item = (item as PrioritizedLookupElement<*>).delegate
        }
        if (item != currentLookupElementToNotifyAbout) {
            currentLookupElementToNotifyAbout = item
            requestQuickDocUpdate()
        }
    }

    private fun requestQuickDocUpdate() {
        if (alarm.isDisposed) return
        // Example: A selected at 0 ms refreshes and arms; B at 50 ms and C at 120 ms only set the
        // field; at 200 ms C is refreshed and the timer re-arms; at 400 ms the field is null, so
        // isAlarmSet stays false.
        if (!isAlarmSet) {
            refreshQuickDoc(currentLookupElementToNotifyAbout)
            scheduleAlarm()
        }
    }

    private fun onAlarmFired() {
        // Cleared before scheduleAlarm runs, so re-arming below can set it back to true.
        isAlarmSet = false
        if (currentLookupElementToNotifyAbout != null) {
            refreshQuickDoc(currentLookupElementToNotifyAbout)
            currentLookupElementToNotifyAbout = null
            scheduleAlarm()
        }
    }

    private fun scheduleAlarm() {
        // The callback runs onAlarmFired inside a write-intent read action on the Swing thread.
        alarm.addRequest({ WriteIntentReadAction.run(Runnable { onAlarmFired() }) }, alarmDelay)
        isAlarmSet = true
    }

    private fun refreshQuickDoc(lookupElement: LookupElement?) {
        // Other item types carry no completionItem and are ignored.
        if (lookupElement is ProtocolLookupItemBase) {
            val completionItem = (lookupElement as ProtocolLookupItemBase).completionItem
            val project = lookup.project
            FrontendCompletionHost.getInstance(project).fireCurrentLookupItemChanged(completionItem, lookup.editor)
            if (isDocumentationPopupVisible(project)) {
                // If there's a current quick doc session, update it.
                val model = getFrontendProjectSession(project).protocolModel.quickDocHostModel
                // Id of the server-side QuickDocSession for the currently selected lookup element
                val quickDocSessionIdForLookup =
                    FrontendQuickDocHost.getInstance(project).quickDocSessionIdForLookup ?: return
                // Returns quietly when there is no session id for the lookup or the model no
                // longer holds that session.
                val session = model.quickDocSessions[quickDocSessionIdForLookup] ?: return
                LOG.debug("Request a quick doc for current completion item again: item=" + completionItem.shortText)
                // Starts the refetch within the listener lifetime; the advise callback below
                // handles each result value delivered before that lifetime ends.
                val quickDocTask = session.fetchQuickDocAgain.start(lifetime, Unit).result
                quickDocTask.advise(lifetime) { result ->
                    LOG.debug("Got a quick doc for current completion item")
                    val psiFile =
                        PsiDocumentManager.getInstance(project).getPsiFile(lookup.editor.document) ?: return@advise
                    LOG.debug("Showing the quick doc for current completion item")
                    // The trailing lambda removes this session id from the model's
                    // quickDocSessions map when showQuickDoc invokes it.
                    DocumentationManagementHelper.getInstance(project).showQuickDoc(
                        lookup.editor,
                        RiderDocumentationTarget(
                            FrontendDocumentationSessionWrapper(
                                FrontendDocumentationFullSessionData(
                                    project,
                                    quickDocSessionIdForLookup,
                                    session
                                )
                            ), project, psiFile
                        )
                    ) { model.quickDocSessions.remove(quickDocSessionIdForLookup) }
                }
            }
        }
    }
}
