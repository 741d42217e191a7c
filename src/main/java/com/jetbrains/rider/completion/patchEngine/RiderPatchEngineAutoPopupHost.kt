/*
 * Receives auto popup requests from the backend, turns them into a scheduled completion popup in
 * the frontend editor, and measures how long that popup takes to show items. autoPopupRequested
 * resolves the editor and its synchronizer, then drops requests that are hidden, suppressed, or
 * that arrive while a lookup or a completion calculation is active. It maps the requested mode to
 * a completion type and registers a statistics listener for the next step of the editor's popup
 * sequence. Finally it asks AutoPopupController to schedule the popup, guarded by a check that the
 * editor version still matches the request's.
 */
package com.jetbrains.rider.completion.patchEngine

import com.intellij.codeInsight.AutoPopupController
import com.intellij.codeInsight.completion.CompletionPhase
import com.intellij.codeInsight.completion.CompletionType
import com.intellij.codeInsight.completion.impl.CompletionServiceImpl
import com.intellij.codeInsight.lookup.LookupEvent
import com.intellij.codeInsight.lookup.LookupListener
import com.intellij.codeInsight.lookup.LookupManagerListener
import com.intellij.codeInsight.lookup.impl.LookupManagerImpl
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.project.Project
import com.intellij.psi.PsiFile
import com.intellij.psi.util.PsiUtilBase
import com.intellij.util.TimeoutUtil
import com.jetbrains.ide.model.uiautomation.ComponentId
import com.jetbrains.rd.ide.editor.EditorSynchronizer
import com.jetbrains.rd.ide.model.CompletionMode
import com.jetbrains.rd.ide.model.CompletionPopupRequestData
import com.jetbrains.rd.ide.model.EditorComponentId
import com.jetbrains.rd.platform.toProject
import com.jetbrains.rd.platform.util.subscribe
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rdclient.completion.FrontendAutoPopupHost
import com.jetbrains.rider.editors.statistic.RiderCompletionStatisticCollector
import com.jetbrains.rdclient.document.getEditorSynchronizer
import com.jetbrains.rdclient.document.getTextControlId
import com.jetbrains.rdclient.editors.toEditorOrNull
import com.jetbrains.rdclient.util.idea.getLanguage

open class RiderPatchEngineAutoPopupHost : FrontendAutoPopupHost() {
  companion object {
    private val logger = Logger.getInstance(RiderPatchEngineAutoPopupHost::class.java)

    /**
     * The backend stamps each request with the editor version it saw; if the user typed in
     * between, for example frontend version 12 against backend version 11, the popup is not
     * applied.
     */
    private fun isEditorVersionMatching(synchronizer: EditorSynchronizer, data: CompletionPopupRequestData, file: PsiFile): Boolean {
      val editorVersionMatching = synchronizer.getVersion() == data.editorVersion
      if (!editorVersionMatching && logger.isTraceEnabled) {
        logger.trace("Auto popup request can not be applied. Frontend and backend editor versions are different :: " +
                     "frontendVersion=${synchronizer.getVersion()}, backendVersion=${data.editorVersion}")
      }

      return editorVersionMatching
    }
  }

  /**
   * Logs the time from the recorded typing moment to the first lookup with items, but only when
   * the editor's id and version are still in the holder's current scope and the editor's language
   * is known; the subscription ends with the given lifetime.
   */
  private fun registerStatisticsListener(project: Project, editor: Editor, statisticLifetimeDefinition: Lifetime) {
    val rider = RiderPatchEngineAutoPopupStatisticsHolder.getInstance()
    val textControlId = editor.getTextControlId()
    val version = editor.getEditorSynchronizer()?.getVersion()

    if (!rider.isInCurrentEditorScope(textControlId, version)) return
    val start = rider.getTypeTime()
    val language = editor.getLanguage() ?: return

    project.messageBus.subscribe(statisticLifetimeDefinition, LookupManagerListener.TOPIC, LookupManagerListener { oldLookup, newLookup ->
      if (editor != newLookup?.editor)
        return@LookupManagerListener
      newLookup.addLookupListener(object : LookupListener {
        // Waits for items that arrive after the lookup was shown empty
        val onLateItemAddedUiListener = object: LookupListener {
          override fun uiRefreshed() {
            val lookupItems = newLookup.items
            if (lookupItems.size > 0) {
              val durationMillis = TimeoutUtil.getDurationMillis(start)
              RiderCompletionStatisticCollector.logAutoPopupShown(project, language, durationMillis)
              // Removing itself after logging keeps later UI refreshes from logging the same popup
              // again.
              newLookup.removeLookupListener(this)
            }
          }
        }

        override fun lookupShown(event: LookupEvent) {
          val lookupItems = newLookup.items
          // Items already present are logged and the listener detaches; otherwise timing waits for
          // the late-item listener.
          if (lookupItems.size > 0) {
            val durationMillis = TimeoutUtil.getDurationMillis(start)
            RiderCompletionStatisticCollector.logAutoPopupShown(project, language, durationMillis)
            newLookup.removeLookupListener(this)
          } else {
            newLookup.addLookupListener(onLateItemAddedUiListener)
          }
        }
      })
    })
  }

  override fun autoPopupRequested(componentId: ComponentId, data: CompletionPopupRequestData) {
    if (logger.isTraceEnabled) {
      logger.trace("New auto popup request $data")
    }

    // Requests flagged as not to be shown end here without any log entry.
    if (!data.shouldBeShown) {
      return
    }

    // The cast throws ClassCastException when the component is not an editor component.
    val editorComponentId = componentId as EditorComponentId
    val editorId = editorComponentId.textControlId
    val editor = editorId.toEditorOrNull()
    if (editor == null) {
      logger.info("Auto popup request can not be applied for editor id $editorId: editor not found")
      return
    }

    val synchronizer = editor.getEditorSynchronizer()
    if (synchronizer == null) {
      logger.info("Auto popup request can not be applied for editor id $editorId: editor synchronizer not found")
      return
    }

    // A suppressed editor ends the request silently, before any lookup or phase checks.
    val shouldSuppressLookup = RiderPatchEngineClosedLookupVersionHolder.getInstance().shouldSuppressLookup(editor)
    if (shouldSuppressLookup) {
      return
    }

    // Proceeds when no lookup is open and neither background calculation nor calculated items are
    // pending, or when the phase is an expired CommittingDocuments; for example, an open lookup
    // during BgCalculation returns, while an expired commit phase proceeds even with a lookup
    // open.
    val activeLookup = LookupManagerImpl.getActiveLookup(editor)
    val isCompletionPhaseInactive = !CompletionServiceImpl.isPhase(CompletionPhase.BgCalculation::class.java, CompletionPhase.ItemsCalculated::class.java)
    val canTriggerCompletion = CompletionServiceImpl.completionPhase.let {it is CompletionPhase.CommittingDocuments && it.isExpired}
    if (!(activeLookup == null && isCompletionPhaseInactive || canTriggerCompletion)) {
      return
    }

    // A forceSoft value from the request sets whether the next lookup is soft in the editor's auto
    // popup state; null leaves that flag untouched.
    data.forceSoft?.also { with(com.jetbrains.rider.completion.FrontendAutoPopupHost) { editor.autoPopupState }?.isNextLookupSoft = it}

    val project = data.projectId.toProject()
    // Guards against a request whose project id does not match the project of the resolved editor.
    PsiUtilBase.assertEditorAndProjectConsistent(project, editor)
    val completionType = when (data.mode) {
        CompletionMode.Basic -> CompletionType.BASIC
        CompletionMode.Smart -> CompletionType.SMART
        // Import mode is served by CLASS_NAME completion.
        CompletionMode.Import -> CompletionType.CLASS_NAME
    }

    // The next step in the editor's popup sequence supplies the lifetime for the statistics
    // subscription; when the editor has no auto popup state, no statistics listener is registered.
    with(com.jetbrains.rider.completion.FrontendAutoPopupHost) { editor.autoPopupState }?.scheduleAutoPopupSeq?.defineNext { _, statisticLifetimeDefinition: Lifetime ->
        registerStatisticsListener(project, editor, statisticLifetimeDefinition)
    }

    if (logger.isTraceEnabled) {
      logger.trace("Scheduling auto popup for $editor, $completionType")
    }

    // AutoPopupController checks the condition against the PSI file before showing the popup, so a
    // request built for an older editor version is dropped.
    AutoPopupController
      .getInstance(project)
      .scheduleAutoPopup(editor, completionType) { isEditorVersionMatching(synchronizer, data, it) }
  }
}
