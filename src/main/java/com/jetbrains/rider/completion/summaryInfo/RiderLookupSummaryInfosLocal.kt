/*
 * Shows a summary-info popup for the completion item currently selected in the project's active
 * lookup. The summary is taken from the item's cached summaryInfo when present; otherwise it is
 * requested through the completion session's getSummaryInfoById call, keyed by item id. The
 * session comes from either the typing-session model or the patch-engine model. When a reply
 * arrives it is cached on the item first. The popup is shown only if the same lookup is still
 * active, the same item is still selected and the item is still valid.
 */
package com.jetbrains.rider.completion.summaryInfo

import com.intellij.codeInsight.lookup.LookupManager
import com.intellij.codeInsight.lookup.impl.LookupImpl
import com.intellij.openapi.actionSystem.ShortcutSet
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.keymap.KeymapUtil
import com.intellij.openapi.project.Project
import com.intellij.util.application
import com.intellij.util.concurrency.annotations.RequiresEdt
import com.jetbrains.rd.framework.impl.RdCall
import com.jetbrains.rd.framework.impl.startAndAdviseSuccess
import com.jetbrains.rd.ide.model.LookupSummaryInfo
import com.jetbrains.rd.ide.model.LookupSummaryInfoWithTexts
import com.jetbrains.rd.ide.model.completionModel
import com.jetbrains.rd.ide.model.riderPatchEngineCompletionModel
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rdclient.completion.ProtocolLookupItemBase
import com.jetbrains.rdclient.completion.summaryInfo.showSummaryInfoPopup
import com.jetbrains.rdclient.completion.tryGetProtocolItem
import com.jetbrains.rdclient.document.getTextControlModel
import com.jetbrains.rdclient.patches.isTypingSessionEnabled
import com.jetbrains.rider.settings.RdClientDotnetBundle

private val logger = Logger.getInstance(RiderLookupSummaryInfos::class.java)

internal open class RiderLookupSummaryInfosLocal(private val project: Project) : RiderLookupSummaryInfos {
  companion object {
    /**
     * Both getters re-read the active keymap on every access, so the hint text shows the shortcuts
     * bound when the popup opens.
     */
    private val parameterInfoShortcuts: ShortcutSet
      get() = KeymapUtil.getActiveKeymapShortcuts("ParameterInfo")

    private val previousSignatureShortcuts: ShortcutSet
      get() = KeymapUtil.getActiveKeymapShortcuts("ParameterInfo.GoToPreviousSignature")
  }

  @RequiresEdt
  override fun beginShowSummaryInfo(lifetime: Lifetime, lookupItem: ProtocolLookupItemBase, lookup: LookupImpl) {
    // Headless and unit-test runs never request or show the popup.
    if (application.isHeadlessEnvironment || application.isUnitTestMode) return
    // The lookup may have been closed or replaced while the tracker's delay ran, so only the
    // project's active lookup is served.
    if (LookupManager.getInstance(project).activeLookup != lookup) {
      return
    }
    // Without a reachable completion session there is nothing to call, so no popup is shown.
    val summaryInfoById = getSummaryInfoCall(lookup) ?: return
    requestSummaryInfo(lifetime, lookupItem, lookup, summaryInfoById) { popupLifetime: Lifetime, summaryInfo: LookupSummaryInfo, popupLookup: LookupImpl ->
      showHint(popupLifetime, summaryInfo, popupLookup)
    }
  }

  // Open for overriding. The default wraps the summary with a hint text built from two shortcut
  // strings, plus labels for next and previous.
  protected open fun showHint(lifetime: Lifetime, summaryInfo: LookupSummaryInfo, lookup: LookupImpl) {
    showSummaryInfoPopup(
      lifetime,
      LookupSummaryInfoWithTexts(
        summaryInfo,
        RdClientDotnetBundle.message("summaryInfo.hint.text",
                KeymapUtil.getShortcutsText(parameterInfoShortcuts.shortcuts),
                KeymapUtil.getShortcutsText(previousSignatureShortcuts.shortcuts)),
        RdClientDotnetBundle.message("summaryInfo.next.text"),
        RdClientDotnetBundle.message("summaryInfo.previous.text")
      ), lookup)
  }

  // Picks the model path by isTypingSessionEnabled. The result is null when any link is missing,
  // such as no text control model or no current session.
  private fun getSummaryInfoCall(lookup: LookupImpl): RdCall<Int, LookupSummaryInfo>? {
    if (isTypingSessionEnabled()) {
      return lookup.editor.getTextControlModel()?.completionModel?.completionSession?.value?.session?.getSummaryInfoById
    } else {
      return lookup.editor.getTextControlModel()?.riderPatchEngineCompletionModel?.completionSession?.valueOrNull?.getSummaryInfoById
    }
  }

  private fun requestSummaryInfo(
    lifetime: Lifetime,
    lookupItem: ProtocolLookupItemBase,
    lookup: LookupImpl,
    summaryInfoById: RdCall<Int, LookupSummaryInfo>,
    continueWith: (Lifetime, LookupSummaryInfo, LookupImpl) -> Unit
  ) {
    // A summary cached by an earlier reply is used directly, with no protocol round trip.
    val summaryInfo = lookupItem.summaryInfo
    if (summaryInfo == null) {
      val itemId = lookupItem.completionItem.id
      // The callback runs only on a successful reply and only while the lifetime is alive, so a
      // terminated request never reaches onSummaryInfoReceived.
      summaryInfoById.startAndAdviseSuccess(lifetime, itemId) {
        onSummaryInfoReceived(lookupItem, lookup, continueWith, lifetime, it)
      }
    } else {
      continueWith(lifetime, summaryInfo, lookup)
    }
  }

  private fun onSummaryInfoReceived(base: ProtocolLookupItemBase, lookup: LookupImpl, function: (Lifetime, LookupSummaryInfo, LookupImpl) -> Unit, lifetime: Lifetime, info: LookupSummaryInfo?) {
    // A null reply caches nothing and shows nothing, so a later request for this item calls the
    // protocol again.
    if (info == null) return
    // The summary is cached before the checks, so a reply that arrives too late still saves the
    // next request for this item.
    base.summaryInfo = info
    val activeLookup = LookupManager.getInstance(project).activeLookup
    if (activeLookup != lookup) {
      logger.trace("We got the summary info for inactive lookup. Skip.")
      return
    }
    // The selected element is mapped back to its protocol item and compared with the item that was
    // requested.
    val currentItem = activeLookup?.currentItem.tryGetProtocolItem()
    if (currentItem != base) {
      logger.error("We got the summary info for unselected item. active: ${currentItem?.completionItem?.shortText}, updated: ${base.completionItem.shortText}")
      return
    }
    if (!base.isValid) {
      logger.error("We got the summary info for invalid item.")
      return
    }
    // All checks passed; continueWith is the showHint callback from beginShowSummaryInfo.
    function(lifetime, info, lookup)
  }
}
