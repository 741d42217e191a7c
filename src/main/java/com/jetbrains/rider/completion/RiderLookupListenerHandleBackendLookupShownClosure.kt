/*
 * Watches a completion lookup while a completion session is active. On each UI refresh it may move
 * focus onto the lookup for the SoftWhenEmpty backend behaviour, and it asks the presenter to
 * update items whose protocol data requests it. Once the presenter calls back, the companion
 * helper schedules a redraw for every element of that refresh that is still shown, and only logs
 * the ones that are gone.
 */
package com.jetbrains.rider.completion

import com.intellij.codeInsight.CodeInsightSettings
import com.intellij.codeInsight.lookup.LookupElement
import com.intellij.codeInsight.lookup.LookupEvent
import com.intellij.codeInsight.lookup.LookupFocusDegree
import com.intellij.codeInsight.lookup.LookupListener
import com.intellij.codeInsight.lookup.impl.LookupImpl
import com.intellij.openapi.util.NlsSafe
import com.intellij.util.application
import com.jetbrains.rd.ide.model.FocusBehaviour
import com.jetbrains.rdclient.completion.ProtocolLookupItemBase
import com.jetbrains.rdclient.completion.tryGetProtocolItem

class RiderLookupListenerHandleBackendLookupShownClosure internal constructor(
    private val lookup: LookupImpl,
    private val completionHost: FrontendCompletionHost,
    private val updater: RiderLookupAsyncPresenter
) : LookupListener {
  /**
   * Returns true only for elements with no protocol item attached, so protocol-backed items are
   * treated differently when selected.
   */
  override fun beforeItemSelected(event: LookupEvent): Boolean {
    return event.item.tryGetProtocolItem() == null
  }

  override fun uiRefreshed() {
    RiderLookupListener.logger.trace("refreshUI ${hashCode()}")

    // handle soft while empty partner behaviour
    val editor = lookup.editor

    val hasSession = getCompletionStateData(editor).hasSession
    if (hasSession && completionHost.getBackendFocusBehaviour(editor) == FocusBehaviour.SoftWhenEmpty) {
      @NlsSafe val prefix = lookup.additionalPrefix
      // For example, prefix "ab" focuses the lookup when the setting is on, while "" or "12"
      // leaves the current focus unchanged.
      if (prefix.isNotEmpty() && !prefix.all { it.isDigit() } && CodeInsightSettings.getInstance().isSelectAutopopupSuggestionsByChars) {
        lookup.setLookupFocusDegree(LookupFocusDegree.FOCUSED)
      }
    }

    // Presentation updates are skipped in unit test mode.
    if (hasSession && !application.isUnitTestMode) {
      // All elements are kept, including those with a null protocol item, so that the callback can
      // reschedule every element captured here.
      val itemsWithProtocolItem = lookup.items.map { it to it.tryGetProtocolItem() }
      val protocolItems = itemsWithProtocolItem.mapNotNull { it.second }.filter { it.shouldRequestUpdate() }
      if (protocolItems.isNotEmpty()) {
        // The callback receives the snapshot taken during this refresh, not the lookup's item list
        // at the time it runs.
        updater.updatePresentation(protocolItems, lookup) {
          updateStaleLookupItems(lookup,itemsWithProtocolItem)
        }
      }
    }
  }

  companion object {
    private fun updateStaleLookupItems(lookup: LookupImpl, itemsWithProtocolElement:
    List<Pair<LookupElement, ProtocolLookupItemBase?>>) {
      val items = lookup.items
      for ((element, kmItem) in itemsWithProtocolElement) {
        // The lookup may have changed since the snapshot, so membership is checked against the
        // current item list.
        if (items.contains(element)) {
          // The item is still shown in lookup, schedule its presentation update.
          @Suppress("UnstableApiUsage")
          lookup.scheduleItemUpdate(element)
          continue
        }

        //when item isn't in lookup anymore, only log it
        RiderLookupListener.logger.trace("Skip updating item ${kmItem?.completionItem?.shortText} because it doesn't shown in lookup anymore")
      }
    }
  }
}
