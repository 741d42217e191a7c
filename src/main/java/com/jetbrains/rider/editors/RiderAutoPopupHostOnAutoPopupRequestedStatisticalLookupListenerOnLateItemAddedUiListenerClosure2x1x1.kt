package com.jetbrains.rider.editors

import com.intellij.codeInsight.lookup.Lookup
import com.intellij.codeInsight.lookup.LookupListener
import com.intellij.lang.Language
import com.intellij.openapi.editor.Editor
import com.intellij.util.TimeoutUtil
import com.jetbrains.rider.editors.statistic.RiderCompletionStatisticCollector

/**
 * Waits, on each refresh of a lookup shown with 2 items or fewer, for its items to come in: once it has more, the
 * auto-popup is reported as shown (with the time since the typing) and the listener removes itself.
 */
internal class RiderAutoPopupHostOnAutoPopupRequestedStatisticalLookupListenerOnLateItemAddedUiListenerClosure2x1x1(
  private val lookup: Lookup,
  private val typingStartTime: Long,
  private val host: RiderAutoPopupHost,
  private val editor: Editor,
  private val language: Language
) : LookupListener {
  override fun uiRefreshed() {
    if (lookup.items.size <= 2) return
    val completionWaitTime = TimeoutUtil.getDurationMillis(typingStartTime)
    host.popupShownSignal.fire(ShownAutoPopupInfo(editor, language, completionWaitTime))
    RiderCompletionStatisticCollector.logAutoPopupShown(host.project, language, completionWaitTime)
    lookup.removeLookupListener(this)
  }
}
