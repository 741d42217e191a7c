/*
 * Measures how long an auto-popup completion takes to appear after typing, and publishes and logs
 * that time. For each auto-popup request that has a typing time and a language, it opens a nested
 * lifetime that ends at the first change of the completion session. During that lifetime it
 * watches the project's lookup events for a new lookup in the same editor. When that lookup is
 * shown with more than two items, it fires popupShow and records statistics once, and otherwise
 * defers to a late-item listener.
 */
package com.jetbrains.rider.editors

import com.intellij.codeInsight.lookup.LookupEvent
import com.intellij.codeInsight.lookup.LookupListener
import com.intellij.codeInsight.lookup.LookupManager
import com.intellij.codeInsight.lookup.LookupManagerListener
import com.intellij.openapi.editor.Editor
import com.intellij.util.TimeoutUtil
import com.jetbrains.rd.ide.model.AutoPopupResult
import com.jetbrains.rd.ide.model.getCompletionModel
import com.jetbrains.rd.platform.util.subscribe
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.reactive.ISource
import com.jetbrains.rd.util.reactive.Signal
import com.jetbrains.rd.util.reactive.adviseOnce
import com.jetbrains.rdclient.document.getTextControlModel
import com.jetbrains.rdclient.util.idea.getLanguage
import com.jetbrains.rider.completion.FrontendAutoPopupHost
import com.jetbrains.rider.editors.statistic.RiderCompletionStatisticCollector
import com.intellij.openapi.project.Project

class RiderAutoPopupHost(project: Project) : FrontendAutoPopupHost(project) {
  /**
   * Fired only from lookupShown below; outside code subscribes through the read-only popupShow.
   */
  internal val popupShownSignal = Signal<ShownAutoPopupInfo>()

  val popupShow: ISource<ShownAutoPopupInfo> get() = popupShownSignal

  override fun onAutoPopupRequested(autoPopupLifetime: Lifetime, editor: Editor, result: AutoPopupResult) {
    // Requests without a typing time or editor language are not measured.
    val typingStartTime = result.typeTime ?: return
    val language = editor.getLanguage() ?: return
    // The nested lifetime ends with the auto-popup lifetime or at the first completion session
    // change, whichever comes first.
    val terminationLifetimeDef = autoPopupLifetime.createNested()

    // If the editor has no text control, completion model or session, nothing is subscribed and
    // the request is dropped.
    editor.getTextControlModel()?.getCompletionModel()?.completionSession?.change?.adviseOnce(autoPopupLifetime) {
      terminationLifetimeDef.terminate()
    } ?: return

    // Statistics are gathered only for the collector's supported language ids.
    if (!RiderCompletionStatisticCollector.supportedLanguages.contains(language.id)) return

    // return if the completion popup is already shown
    if (LookupManager.getActiveLookup(editor) != null) return
    // The subscription is removed when the nested lifetime terminates, so lookups opened after the
    // session changes are ignored.
    project.messageBus.subscribe(terminationLifetimeDef, LookupManagerListener.TOPIC, LookupManagerListener { oldLookup, newLookup ->
      if (newLookup == null || editor != newLookup.editor) return@LookupManagerListener
      newLookup.addLookupListener(object : LookupListener {
        // A lookup with 2 items or fewer is not treated as set up yet; a late listener is attached instead.
        val onLateItemAddedUiListener = RiderAutoPopupHostOnAutoPopupRequestedStatisticalLookupListenerOnLateItemAddedUiListenerClosure2x1x1(
          newLookup, typingStartTime, this@RiderAutoPopupHost, editor, language)
        override fun lookupShown(event: LookupEvent) {
          // For example, a lookup shown with 3 items is logged at once, while one with 2 items is
          // handed to the late listener.
          val hasProperSetup = newLookup.items.size > 2
          if (hasProperSetup) {
            // The wait is the elapsed milliseconds from the typing start to the lookup being
            // shown.
            val completionWaitTime = TimeoutUtil.getDurationMillis(typingStartTime)
            popupShownSignal.fire(ShownAutoPopupInfo(editor, language, completionWaitTime))
            RiderCompletionStatisticCollector.logAutoPopupShown(project, language, completionWaitTime)
            // Detaching keeps each lookup from being reported more than once.
            newLookup.removeLookupListener(this)
          } else {
            // The late listener gets the same lookup, start time, editor and language, so it can
            // do the reporting later.
            newLookup.addLookupListener(onLateItemAddedUiListener)
          }
        }
      })
    })
  }
}
