/*
 * Decides, per editor, whether an auto-popup suggested by the backend becomes an IDE auto-popup
 * completion. When an editor is bound and its language's policy trusts the backend, MyListener
 * attaches an AutoPopupState and listens to the text control's autoPopupResult, while a
 * message-bus listener records the timestamp of each typing sent to the backend. A result to show
 * is accepted only if its typing stamp is not older than the latest one recorded. It then waits in
 * a SequentialLifetimes slot until backend typings are synced, is checked again and is passed to
 * AutoPopupController. A result that should not be shown may instead stop an auto-popup
 * completion.
 */
package com.jetbrains.rider.completion

import com.intellij.codeInsight.AutoPopupController
import com.intellij.codeInsight.completion.CompletionPhase
import com.intellij.codeInsight.completion.CompletionProgressIndicator
import com.intellij.codeInsight.completion.CompletionType
import com.intellij.codeInsight.completion.impl.CompletionServiceImpl
import com.intellij.codeInsight.lookup.impl.LookupImpl
import com.intellij.codeInsight.lookup.impl.LookupManagerImpl
import com.intellij.codeInsight.template.impl.TemplateManagerImpl
import com.intellij.lang.Language
import com.intellij.openapi.client.ClientAppSession
import com.intellij.openapi.components.service
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.project.Project
import com.intellij.util.messages.MessageBusConnection
import com.jetbrains.rd.ide.model.AutoPopupResult
import com.jetbrains.rd.ide.model.CompletionMode
import com.jetbrains.rd.ide.model.TextControlId
import com.jetbrains.rd.ide.model.TextControlModel
import com.jetbrains.rd.ide.model.completionModel
import com.jetbrains.rd.platform.util.idea.LifetimedService
import com.intellij.openapi.rd.util.userData
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.lifetime.LifetimeDefinition
import com.jetbrains.rd.util.lifetime.SequentialLifetimes
import com.jetbrains.rdclient.RiderOnly
import com.jetbrains.rdclient.document.textControlModel
import com.jetbrains.rdclient.editors.FrontendTextControlHostListener
import com.jetbrains.rdclient.editors.psiFile
import com.jetbrains.rdclient.services.IdeBackend
import com.jetbrains.rdclient.util.idea.language
import com.jetbrains.rider.editorActions.FrontendTypedHandlerManager
import com.jetbrains.rider.editorActions.IFrontendTypingListener
import com.jetbrains.rider.editorActions.TypingSessions
import com.jetbrains.rider.services.RiderDefaultBackend
import com.jetbrains.rider.template.FrontendLiveTemplateMacroExpression

@RiderOnly
open class FrontendAutoPopupHost(val project: Project) : LifetimedService(), AutoPopupHost {
  companion object {
    protected val LOG: Logger = Logger.getInstance(FrontendAutoPopupHost::class.java)
    /**
     * Per-editor state kept in the editor's user data and assigned only by createAutoPopupState,
     * so an editor never bound by MyListener, or whose language does not trust the backend, reads
     * null here and the methods below then do nothing.
     */
    var Editor.autoPopupState: AutoPopupState? by userData()
      private set
    /**
     * Casts the registered AutoPopupHost service, so any other implementation of that service
     * throws ClassCastException here.
     */
    fun getInstance(project: Project): FrontendAutoPopupHost = project.service<AutoPopupHost>() as FrontendAutoPopupHost

    private fun createAutoPopupState(editor: Editor, lifetime: Lifetime) = AutoPopupState(lifetime).also { editor.autoPopupState = it }
  }

  class AutoPopupState(editorLifetime: Lifetime) {
    var isNextLookupSoft: Boolean = false
    /**
     * Highest stamp announced before a typing was sent; results stamped below it are stale. It
     * starts at 0, so any non-negative stamp passes until the first typing.
     */
    var latestTypingTimestamp: Int = 0 // defined by typing timestamps
    /**
     * Each defineNext ends the lifetime from the previous call, so a newer request cancels one
     * still waiting for sync; every slot also ends with the editor lifetime.
     */
    val scheduleAutoPopupSeq = SequentialLifetimes(editorLifetime)
  }

  /**
   * Each bound editor adds its own subscription, and each one hears typings from every editor of
   * the project; only the state of the editor passed in the event is updated.
   */
  protected open fun initBeforeTypingListener(editor: Editor, focusedTextControlLifetime: Lifetime) {
    val connection = project.messageBus.connect()
    focusedTextControlLifetime.onTermination { disconnectMessageBus(connection) }
    connection.subscribe(FrontendTypedHandlerManager.BEFORE_TYPING_SENT,
                         object : IFrontendTypingListener {
                           override fun beforeSendType(editor: Editor, timestamp: Int, isCompletionTerminator: Boolean) {
                             val state = editor.autoPopupState
                             if (state == null) {
                               if (LOG.isTraceEnabled) LOG.trace("There is no AutoPopupState attached to $editor")
                               return
                             }
                             // A new typing drops any soft-lookup request received earlier; a
                             // later result may set it again through forceSoft.
                             state.isNextLookupSoft = false
                             if (LOG.isTraceEnabled) LOG.trace("updating latest id to $timestamp")
                             state.latestTypingTimestamp = timestamp
                           }
                         })
  }

  /**
   * With latest stamp 7, a result stamped 6 is rejected and one stamped 7 or 8 is accepted; an
   * editor without state rejects everything.
   */
  protected open fun isUpToDateAutopopup(editor: Editor, result: AutoPopupResult): Boolean {
    val state = editor.autoPopupState
    if (state == null) {
      if (LOG.isTraceEnabled) LOG.trace("There is no AutoPopupState attached to $editor")
      return false
    }
    val py = result.typingTimeStamp!! >= state.latestTypingTimestamp;
    if (!py) {
      if (LOG.isTraceEnabled) LOG.trace("$result rejected, because current id ${result.typingTimeStamp} < ${state.latestTypingTimestamp}");
    }
    return py;
  }

  private fun tryScheduleAutoPopup(editor: Editor, result: AutoPopupResult) {
    if (!isUpToDateAutopopup(editor, result)) return

    val activeLookup = LookupManagerImpl.getActiveLookup(editor)
    // An open lookup, or a completion already in the BgCalculation or ItemsCalculated phase, means
    // a popup is underway, so the backend request is dropped.
    if (activeLookup != null || CompletionServiceImpl.isPhase(CompletionPhase.BgCalculation::class.java, CompletionPhase.ItemsCalculated::class.java)) {
      LOG.trace("skipping scheduling backend autoPopup, cause we already have an active one.")
      return
    }
    val state = editor.autoPopupState
    if (state == null) {
      if (LOG.isTraceEnabled) LOG.trace("There is no AutoPopupState attached to editor $editor")
      return
    }
    LOG.trace("tryScheduleAutoPopup request. Waiting for the synced document state...")
    // lt ends when a newer request takes the slot or the editor lifetime ends, which also drops
    // the pending sync callback.
    state.scheduleAutoPopupSeq.defineNext { d, lt ->
      scheduleAutoPopupWhenSynced(this, editor, result, d, lt)
    }
  }

  /**
   * Hook for subclasses, called with the slot lifetime before the wait for sync; the base does
   * nothing.
   */
  protected open fun onAutoPopupRequested(autoPopupLifetime: Lifetime, editor: Editor, result: AutoPopupResult) {
  }

  /**
   * True while a live template with more than one segment sits on a variable whose frontend macro
   * expression has more than one range; auto-popup results are then ignored. No template, one
   * segment, an unknown variable or another expression type give false.
   */
  private fun hasMultiRangeTemplateVariable(editor: Editor): Boolean {
    val templateState = TemplateManagerImpl.getTemplateState(editor) ?: return false
    if (templateState.segmentsCount == 1) return false
    val variableName = templateState.template.getVariableNameAt(templateState.currentVariableNumber)
    val variable = templateState.template.variables.find { it.name == variableName } ?: return false
    // Parsed as (count ?: 0) > 1, so a null anywhere in the chain yields false.
    return (variable.expression as? FrontendLiveTemplateMacroExpression)?.variable?.ranges?.count() ?: 0 > 1
  }

  /**
   * Needs a known language whose policy is TRUST_BACKEND; the backend service is cast to
   * RiderDefaultBackend.
   */
  private fun isBackendPopupTrusted(editor: Editor): Boolean {
    val lang = editor.language ?: return false
    return (IdeBackend.getInstance(project) as RiderDefaultBackend).getAutoPopupBackendSupportPolicy(lang) == AutoPopupBackendSupportPolicy.TRUST_BACKEND
  }


  /**
   * Stops the completion progress after a 'DoNotShow' response from the backend when there is no active lookup.
   * A completion that was not started as an auto-popup is left running.
   */
  private fun cancelCompletion(editor: Editor) {
    LOG.trace("cancelling completion activity")
    val lookup = LookupManagerImpl.getActiveLookup(editor)
    val lookupImpl = lookup as? LookupImpl
    val completion = CompletionServiceImpl.getCompletionService().currentCompletion
    // A completion started manually is left running (and said so), so only auto-popup completions are stopped.
    if (completion !== null && !completion.isAutopopupCompletion) {
      LOG.trace("current completion was started manually, do not cancel it by backend response")
    }
    else if (lookupImpl == null) {
      if (LOG.isTraceEnabled) {
        LOG.trace("we've got active completion progress in ${CompletionServiceImpl.getCompletionService().javaClass.canonicalName} phase and 'DoNotShow' response from backend. Stopping completion progress.")
      }
      CompletionProgressIndicator.cleanupForNextTest()
    }
  }

  private fun disconnectMessageBus(connection: MessageBusConnection) =
    connection.disconnect()

  private fun scheduleAutoPopupWhenSynced(host: FrontendAutoPopupHost, editor: Editor, result: AutoPopupResult, d: LifetimeDefinition, lt: Lifetime) {
    host.onAutoPopupRequested(lt, editor, result)

    TypingSessions.getInstance(host.project).adviseBackendTypingsSynced("FrontendAutoPopupHost", lt) {
      showAutoPopup(host, editor, result)
    }
  }

  private fun showAutoPopup(host: FrontendAutoPopupHost, editor: Editor, result: AutoPopupResult) {
    // Typing may have happened during the wait for sync, so the stamp is checked again before
    // showing.
    if (!host.isUpToDateAutopopup(editor, result)) return
    LOG.trace("scheduling auto popup...")

    // Import maps to CLASS_NAME, Smart to SMART and Basic to BASIC.
    val type = when (result.mode) {
      CompletionMode.Import -> CompletionType.CLASS_NAME
      CompletionMode.Smart -> CompletionType.SMART
      CompletionMode.Basic -> CompletionType.BASIC
    }

    AutoPopupController.getInstance(host.project).scheduleAutoPopup(editor, type, null)
  }


  class MyListener : FrontendTextControlHostListener {
    override fun editorBound(lifetime: Lifetime, appSession: ClientAppSession, textControlId: TextControlId, editorModel: TextControlModel, editor: Editor): Unit {
      val project = editor.project ?: return
      val host = getInstance(project)

      // Untrusted editors get no state, so the typing listener and later calls ignore them.
      if (!host.isBackendPopupTrusted(editor)) return

      val textControlModel = editor.textControlModel ?: return
      val state = createAutoPopupState(editor, lifetime)
      state.latestTypingTimestamp = 0
      // The state is created before subscribing, so the first result delivered already finds it.
      textControlModel.completionModel.autoPopupResult.advise(lifetime) { result ->
        handleAutoPopupResult(host, editor, state, this, result)
      }

      // Same lifetime as the binding, so the message-bus connection is disconnected when the text
      // control is unbound.
      host.initBeforeTypingListener(editor, lifetime)
    }

    /**
     * Unknown language, no registered strategies, or any strategy expecting frontend completion
     * all give true; false only when every strategy declines.
     */
    private fun expectsFrontendCompletion(language: Language?): Boolean {
      if (language == null) return true
      val strategies = CompletionSessionStrategy.extensions.allForLanguage(language)
      return strategies.isEmpty() || strategies.any { it.shouldExpectFrontendCompletion() }
    }

    private fun handleAutoPopupResult(host: FrontendAutoPopupHost, editor: Editor, state: AutoPopupState, listener: MyListener, result: AutoPopupResult) {
      if (LOG.isTraceEnabled) LOG.trace("getting auto popup request from backend... $result")
      // Stale results and results inside multi-range template variables are dropped before
      // anything else.
      if (!host.isUpToDateAutopopup(editor, result)) return
      if (host.hasMultiRangeTemplateVariable(editor)) return

      try {
        if (result.shouldBeShown) {
          // A null forceSoft keeps the current soft flag.
          result.forceSoft?.let { state.isNextLookupSoft = it }

          host.tryScheduleAutoPopup(editor, result)
        }
        else {
          val offset = editor.caretModel.offset
          // The language of the PSI element at the caret can differ from the file's; no PSI file
          // gives null, which keeps completion running.
          val elementLanguage = editor.psiFile?.findElementAt(offset)?.language
          if (!listener.expectsFrontendCompletion(elementLanguage)) {
            host.cancelCompletion(editor)
          }
        }
      }
      catch (t: Throwable) {
        // Failures are logged here instead of leaving the advise handler.
        LOG.error(t)
      }
    }
  }
}
