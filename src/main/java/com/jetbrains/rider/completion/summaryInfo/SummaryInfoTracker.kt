/*
 * Schedules summary-info requests for one lookup, running them after the JAVADOC_INFO_DELAY timer
 * on an Alarm. Each timer run opens a new request lifetime and hands the current protocol item to
 * RiderLookupSummaryInfos. A change of the current item restarts the timer and ends the previous
 * request's lifetime. Quick-doc sessions and lookup selection or cancellation also stop work. At
 * most one tracker is attached per lookup, through a user-data key. The tracker is disposed with
 * the lookup, and disposing it detaches the listener and clears the key.
 */
package com.jetbrains.rider.completion.summaryInfo

import com.intellij.codeInsight.CodeInsightSettings
import com.intellij.codeInsight.lookup.LookupEvent
import com.intellij.codeInsight.lookup.LookupEx
import com.intellij.codeInsight.lookup.LookupListener
import com.intellij.codeInsight.lookup.impl.LookupImpl
import com.intellij.lang.documentation.ide.impl.isDocumentationPopupVisible
import com.intellij.openapi.Disposable
import com.intellij.openapi.rd.createLifetime
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.util.Key
import com.intellij.ui.awt.RelativePoint
import com.intellij.util.Alarm
import com.intellij.util.application
import com.jetbrains.rd.ide.model.QuickDocSession
import com.jetbrains.rd.ide.model.quickDocHostModel
import com.jetbrains.rd.platform.util.getLifetime
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.lifetime.SequentialLifetimes
import com.jetbrains.rdclient.client.getFrontendProjectSession
import com.jetbrains.rdclient.client.getProtocolModel
import com.jetbrains.rdclient.completion.tryGetProtocolItem
import com.jetbrains.rdclient.patches.isPatchEngineEnabled

class SummaryInfoTracker private constructor(private val lookup: LookupImpl) : LookupListener, Disposable {
  /**
   * next() terminates the previous lifetime, so at most one request is alive; all end when the
   * tracker's own lifetime ends.
   */
  private val requestLifetimes = SequentialLifetimes(createLifetime())

  private val alarm = Alarm()

  /**
   * Read once at construction, so a later settings change does not affect an existing tracker.
   */
  private val delay = CodeInsightSettings.getInstance().JAVADOC_INFO_DELAY

  init {
    // An empty lookup schedules nothing here; the first request then waits for currentItemChanged.
    if (lookup.items.isNotEmpty()) {
      alarm.addRequest(::scheduleSummaryInfo, delay)
    }
    // Ties the tracker's disposal to the lookup's.
    Disposer.register(lookup, this)
    subscribeQuickDocSessions()
  }

  private fun scheduleSummaryInfo() {
    application.assertIsDispatchThread()
    // next() runs before the early returns, so the old request is ended even when no new one is
    // started.
    val lifetime = requestLifetimes.next()
    if (isDocumentationVisible()) return
    val item = lookup.currentItem.tryGetProtocolItem() ?: return
    // A request proceeds only when the mouse is over the hint area or the patch engine is enabled.
    if (!isMouseInsideHint() && !isPatchEngineEnabled()) {
      return
    }
    return RiderLookupSummaryInfos.getInstance(lookup.project).beginShowSummaryInfo(lifetime, item, lookup)
  }

  override fun itemSelected(event: LookupEvent) {
    disposeTracker()
  }

  override fun lookupCanceled(event: LookupEvent) {
    disposeTracker()
  }

  override fun currentItemChanged(event: LookupEvent) {
    // A null item leaves any pending request running.
    if (event.item == null) return
    assert(lookup == event.lookup)
    application.assertIsDispatchThread()
    // Cancel the timer and end the live request before restarting, so a reply for the old item
    // cannot pop up.
    alarm.cancelAllRequests()
    requestLifetimes.terminateCurrent()
    alarm.addRequest(::scheduleSummaryInfo, delay)
  }

  private fun isDocumentationVisible(): Boolean {
    return isDocumentationPopupVisible(lookup.project)
  }

  private fun subscribeQuickDocSessions() {
    // The handler runs for each quick-doc session in the host model for as long as the lookup
    // lives.
    lookup.project.getFrontendProjectSession().getProtocolModel().quickDocHostModel.quickDocSessions.view(lookup.getLifetime()) { lifetime, sessionId, session ->
      onQuickDocSessionChanged(lifetime, sessionId, session)
    }
  }

  private fun onQuickDocSessionChanged(lifetime: Lifetime, sessionId: Int, session: QuickDocSession) {
    // Any quick-doc session stops the pending timer and the live summary request, so the two
    // popups do not compete.
    alarm.cancelAllRequests()
    requestLifetimes.terminateCurrent()
  }

  private fun isMouseInsideHint(): Boolean {
    // Tests the top-left corner of the current item's bounds, taken relative to the lookup
    // component.
    return lookup.isInsideHint(RelativePoint(lookup.component, lookup.currentItemBounds.location))
  }

  private fun disposeTracker() {
    Disposer.dispose(this)
  }

  override fun dispose() {
    application.assertIsDispatchThread()
    alarm.cancelAllRequests()
    lookup.removeLookupListener(this)
    // Clearing the key lets addSummaryInfoTracker attach a fresh tracker later.
    lookup.putUserData(SummaryInfoTrackerKey, null)
  }

  companion object {
    private val SummaryInfoTrackerKey = Key<SummaryInfoTracker>("SummaryInfoTracker")

    /**
     * Returns null for lookups that are not LookupImpl. Otherwise it attaches a tracker only if
     * none is stored under the key, and returns the cast lookup in both cases.
     */
    fun addSummaryInfoTracker(lookup: LookupEx): LookupImpl? {
      val lookup1 = lookup as? LookupImpl ?: return null
      if (lookup1.getUserData(SummaryInfoTrackerKey) == null) {
        val summaryInfoTracker = SummaryInfoTracker(lookup1)
        lookup1.addLookupListener(summaryInfoTracker)
        lookup1.putUserData(SummaryInfoTrackerKey, summaryInfoTracker)
      }
      return lookup1
    }
  }
}
