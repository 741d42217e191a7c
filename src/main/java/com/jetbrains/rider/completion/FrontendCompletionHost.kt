/*
 * Mirrors backend completion sessions into IDE completion. restartRightAway builds backend
 * CompletionParameters and publishes a CompletionTuple on the text control's completionSession
 * property; MyFrontendTextControlHostListener views each non-null tuple and calls
 * subscribeToSession, which feeds the session's items, soft flag, state and refresh signals, on
 * the protocol background scheduler, into the editor's CompletionStateData under its lock.
 * Contributors then call waitForFirstResults or consumeItems, which block until new items or a
 * final state arrive, with a 15 s timeout. Setting the property to null ends the session and
 * clears the data; saveSession, set by CompleteItemCookie, blocks termination and restarts while
 * an item is completed.
 */
package com.jetbrains.rider.completion

import com.intellij.codeInsight.completion.CompletionResultSet
import com.intellij.codeInsight.completion.CompletionType
import com.intellij.codeInsight.completion.CompletionUtil
import com.intellij.codeInsight.completion.PrioritizedLookupElement
import com.intellij.codeInsight.completion.impl.CompletionServiceImpl
import com.intellij.codeInsight.completion.ml.MLRankingIgnorable
import com.intellij.codeInsight.lookup.LookupElement
import com.intellij.codeInsight.lookup.LookupElementBuilder
import com.intellij.codeInsight.lookup.LookupManager
import com.intellij.codeInsight.lookup.impl.LookupImpl
import com.intellij.codeInsight.lookup.impl.LookupManagerImpl
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.client.ClientAppSession
import com.intellij.openapi.client.ClientProjectSession
import com.intellij.openapi.components.service
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.editor.Caret
import com.intellij.openapi.editor.Document
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.EditorFactory
import com.intellij.openapi.progress.ProgressManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.util.Ref
import com.intellij.openapi.util.registry.Registry
import com.intellij.patterns.StandardPatterns
import com.intellij.psi.PsiFile
import com.intellij.util.application
import com.jetbrains.rd.framework.IRdCall
import com.jetbrains.rd.ide.model.CompleteData
import com.jetbrains.rd.ide.model.CompletionItem
import com.jetbrains.rd.ide.model.CompletionList
import com.jetbrains.rd.ide.model.CompletionParameters
import com.jetbrains.rd.ide.model.CompletionSessionModel
import com.jetbrains.rd.ide.model.CompletionTuple
import com.jetbrains.rd.ide.model.FocusBehaviour
import com.jetbrains.rd.ide.model.ScoringHint
import com.jetbrains.rd.ide.model.SessionState
import com.jetbrains.rd.ide.model.TextControlId
import com.jetbrains.rd.ide.model.TextControlModel
import com.jetbrains.rd.ide.model.completionModel
import com.jetbrains.rd.platform.protocol.IRdDispatcher
import com.jetbrains.rd.platform.util.idea.LifetimedService
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.lifetime.LifetimeDefinition
import com.jetbrains.rd.util.lifetime.SequentialLifetimes
import com.jetbrains.rd.util.lifetime.isAlive
import com.jetbrains.rd.util.lifetime.isNotAlive
import com.jetbrains.rd.util.reactive.IProperty
import com.jetbrains.rd.util.reactive.viewNotNull
import com.jetbrains.rdclient.client.frontendProjectSession
import com.jetbrains.rdclient.client.protocol
import com.jetbrains.rdclient.document.textControlModel
import com.jetbrains.rdclient.editors.FrontendTextControlHostListener
import com.jetbrains.rdclient.protocol.backgroundScheduler
import com.jetbrains.rdclient.services.IdeBackend
import com.jetbrains.rdclient.util.idea.SyncEventWithInterrupt
import com.jetbrains.rider.editors.getPsiFile
import com.jetbrains.rider.editors.startOffset
import com.jetbrains.rider.protocol.protocol as applicationProtocol
import org.jetbrains.annotations.TestOnly
import java.io.Closeable
import java.util.concurrent.TimeoutException
import com.jetbrains.rd.platform.util.userData

/**
 * Subclasses shape the behaviour through the open hooks; the base class returns true from
 * shouldRestartCompletionSession and isConsumerReady.
 */
abstract class FrontendCompletionHost(val project: Project) : LifetimedService() {
  private val logger = Logger.getInstance(FrontendCompletionHost::class.java)

  companion object {
    // All three lookups query the same project component; only getInstance declares a non-null
    // result.
    fun getInstance(project: Project): FrontendCompletionHost {
      return project.getComponent(FrontendCompletionHost::class.java)
    }

    fun tryGetInstance(project: Project): FrontendCompletionHost? {
      return project.getComponent(FrontendCompletionHost::class.java)
    }

    fun getInstanceOrNull(project: Project): FrontendCompletionHost? {
      return project.getComponent(FrontendCompletionHost::class.java)
    }

    // Registry key read by shouldBeTriggered; while it is off no backend session is started.
    const val triggerCompletionKey = "rider.completion.shouldTriggerCompletion"
    @TestOnly
    var backendCompletionDisabled = false

    // Runs when a session lifetime ends, i.e. its tuple was replaced or cleared, and resets the
    // editor's data to Inactive.
    private fun onSessionTerminated(host: FrontendCompletionHost,
                                    data: CompletionStateData) {
      host.logger.trace("sessionLifetimeDefinition is terminated")
      host.clearState(data)
    }

    // State goes back to InProgress and a nested lifetime watches it; advise delivers the current
    // InProgress value at once, so only a later change to Completed triggers a restart.
    private fun onRefreshRequested(completionHost: FrontendCompletionHost,
                                   completionStateData: CompletionStateData,
                                   sessionLifetime: Lifetime,
                                   reason: String) {
      completionHost.logger.debug("refreshing frontend completion due to the reason [$reason]")

      synchronized(completionStateData.lock) {
        completionStateData.state.value = CompletionSessionState.InProgress
      }

      val lifetimeDefinition = sessionLifetime.createNested()
      completionStateData.state.advise(lifetimeDefinition.lifetime) {
        onStateChanged(lifetimeDefinition, completionHost, it)
      }
    }

    private fun onStateChanged(
      lifetimeDefinition: LifetimeDefinition,
      completionHost: FrontendCompletionHost,
      completionSessionState: CompletionSessionState) {
      if (completionSessionState == CompletionSessionState.Completed) {
        // The restart is posted to the event dispatch thread rather than run on the thread that
        // changed the state.
        application.invokeLater {
          scheduleCompletionRestart(lifetimeDefinition, completionHost)
        }
      }
    }

    // Restarts the running IDE completion at most once per refresh, since the watch lifetime is
    // terminated afterwards; without a progress indicator the watch stays alive and a later change
    // to Completed tries again.
    private fun scheduleCompletionRestart(lifetimeDefinition: LifetimeDefinition,
                                          completionHost: FrontendCompletionHost) {
      if (lifetimeDefinition.lifetime.isNotAlive) return

      completionHost.logger.debug("new items came from backend, schedule restart IJ completion")
      val completionProgressIndicator = CompletionServiceImpl.currentCompletionProgressIndicator ?: return
      completionProgressIndicator.scheduleRestart()
      lifetimeDefinition.terminate()
    }

    private fun onCompletionItemsReceived(
      clientProjectSession: ClientProjectSession,
      completionHost: FrontendCompletionHost,
      completionStateData: CompletionStateData,
      sessionLifetime: Lifetime,
      session: CompletionSessionModel,
      processingSessionId: Int,
      completionList: CompletionList) {

      // Batches arrive on the protocol background scheduler, and lookup elements are built here,
      // outside the lock.
      clientProjectSession.protocol.scheduler.backgroundScheduler.assertThread()
      val backendCompletionItems = completionList.items
      completionHost.logger.takeIf(Logger::isTraceEnabled)
        ?.trace("Fetching items... ${backendCompletionItems.size} items received")

      val protocolLookupItems = ArrayList<LookupElement>(backendCompletionItems.size)

      for (backendCompletionItem in backendCompletionItems) {
        protocolLookupItems.add(completionHost.createLookupElement(
          clientProjectSession,
          backendCompletionItem,
          backendCompletionItem.priority,
          sessionLifetime,
          session.complete))
      }

      // The hook sees every batch, including batches the check below then discards.
      completionHost.itemsReceived(protocolLookupItems)
      synchronized(completionStateData.lock) {
        // A batch is dropped if a newer session has taken an id (items of session 3 arriving after
        // session 4 started: 3 < 4) or the data was already cleared to Inactive.
        if (processingSessionId < completionStateData.sessionId.get() ||
            completionStateData.state.value == CompletionSessionState.Inactive) {
          if (completionHost.logger.isTraceEnabled) {
            completionHost.logger.trace(
              "interrupted fetching items! processing session id: ${processingSessionId}, new sessionId: ${completionStateData.sessionId.get()}. state = ${completionStateData.state.value}")
          }
          return
        }

        // The batch that finds the list empty marks LightCompleted and fixes lightItemsCount, the
        // size of the group addItemsToConsumer sends at once; an empty first batch leaves the list
        // empty, so the next batch counts as first again and overwrites the count.
        val firstBatchReceived = completionStateData.allLookupItems.isEmpty()
        completionStateData.allLookupItems.addAll(protocolLookupItems)
        if (firstBatchReceived) {
          completionStateData.state.value = CompletionSessionState.LightCompleted
          completionStateData.lightItemsCount = protocolLookupItems.size
        }
        completionHost.logger.takeIf(Logger::isTraceEnabled)?.trace("done fetching basic items.")
      }
    }

    private fun onFocusBehaviourReceived(
      host: FrontendCompletionHost,
      completionStateData: CompletionStateData,
      backendValue: FocusBehaviour) {
      host.logger.takeIf(Logger::isTraceEnabled)?.trace("Got focusBehaviour == $backendValue")
      // Stored without the lock or a session-id check; clearState restores Hard.
      completionStateData.focusBehaviour = backendValue
    }

    private fun onSessionStateReceived(host: FrontendCompletionHost,
                                       completionStateData: CompletionStateData,
                                       processingSessionId: Int,
                                       textControlModel: TextControlModel,
                                       sessionState: SessionState) {
      if (host.logger.isTraceEnabled)
        host.logger.trace("sessionState received: $sessionState")
      synchronized(completionStateData.lock) {
        // Same staleness rule as for item batches.
        if (processingSessionId < completionStateData.sessionId.get()) return
        // the completion session may have been reset in the meantime
        if (textControlModel.completionModel.completionSession.value == null) return
        if (host.logger.isTraceEnabled)
          host.logger.trace("assigning session state to $sessionState under lock")
        // ReturnedNull maps to EmptyResultsList and FullItemsPrepared to Completed; any other
        // SessionState leaves the state unchanged.
        if (sessionState == SessionState.ReturnedNull) {
          completionStateData.state.value = CompletionSessionState.EmptyResultsList
        }
        else if (sessionState == SessionState.FullItemsPrepared) {
          completionStateData.state.value = CompletionSessionState.Completed
        }
      }
    }

    private fun setSession(sessionProperty: IProperty<CompletionTuple?>, newCompletionTuple: CompletionTuple) {
      sessionProperty.value = newCompletionTuple
    }

    // Termination half of the bracket in restartRightAway: a tuple still set when its lifetime
    // ends is cleared through terminateCurrentCompletion.
    private fun terminatePreviousSession(editor: Editor, host: FrontendCompletionHost) {
      val hasExistingCompletionSession = editor.textControlModel?.completionModel?.completionSession?.value != null
      if (hasExistingCompletionSession) {
        host.terminateCurrentCompletion(editor, "NextCompletionSessionHasStarted")
      }
    }

    // Registers action on the viewed session's end and then terminates the definition, so the view
    // stops and action runs for one session end only; a session lifetime that has already ended
    // registers nothing.
    private fun runOnSessionEnd(
      action: () -> Unit,
      lifetimeDefinition: LifetimeDefinition,
      sessionLifetime: Lifetime,
      completionTuple: CompletionTuple) {
      if (sessionLifetime.isAlive) {
        sessionLifetime.onTermination { invokeAndTerminate(action, lifetimeDefinition) }
      }
    }

    private fun invokeAndTerminate(
      action: () -> Unit,
      lifetimeDefinition: LifetimeDefinition) {
      action()
      lifetimeDefinition.terminate()
    }

    // Wait callback of waitForFirstResults: signals once any item exists or the state is Completed
    // or later or Inactive. Past timeout ms it calls onCompletionTimeout and throws
    // TimeoutException; checkCanceled throws if the progress was cancelled.
    private fun checkFirstResultsWait(
      completionStateData: CompletionStateData,
      startTime: Long,
      timeout: Int,
      host: FrontendCompletionHost,
      interrupt: SyncEventWithInterrupt) {
      synchronized(completionStateData.lock) {
        if (completionStateData.allLookupItems.isNotEmpty() ||
            completionStateData.state.value >= CompletionSessionState.Completed ||
            completionStateData.state.value == CompletionSessionState.Inactive) interrupt.set()
      }

      val time = System.currentTimeMillis()
      if (time - startTime > timeout) {
        host.onCompletionTimeout()
        throw TimeoutException("[Completion]Timeout in Protocol contributor. Full.")
      }
      ProgressManager.checkCanceled()
    }

    // Like checkFirstResultsWait, but also moves the items not yet seen into newItemsRef under the
    // lock, advancing lastSeenItemsCount, and signals when there were any.
    private fun checkItemsWait(
      completionStateData: CompletionStateData,
      startTime: Long,
      timeout: Int,
      host: FrontendCompletionHost,
      newItemsRef: Ref<List<LookupElement>?>,
      lastSeenItemsCount: Ref<Int>,
      interrupt: SyncEventWithInterrupt) {
      synchronized(completionStateData.lock) {
        newItemsRef.set(host.takeNewItems(completionStateData, lastSeenItemsCount))

        if (newItemsRef.get() != null ||
            completionStateData.state.value >= CompletionSessionState.Completed ||
            completionStateData.state.value == CompletionSessionState.Inactive) {
          interrupt.set()
        }
      }

      val time = System.currentTimeMillis()
      if (time - startTime > timeout) {
        host.onCompletionTimeout()
        throw TimeoutException("[Completion]Timeout in protocol contributor. Full.")
      }
      ProgressManager.checkCanceled()
    }
  }

  private class PerClientState : LifetimedService() {
    /**
     * Each next() ends the lifetime handed out by the previous call, so starting a session in
     * restartRightAway ends the one before it; all of them end with the service.
     */
    val completionSessionLifetimes = SequentialLifetimes(serviceLifetime)

    companion object {
      fun getInstance(project: Project): PerClientState {
        return project.service<PerClientState>()
      }
    }

  }

  protected open fun stateCleared() {
  }

  protected open fun itemsReceived(lookupItems: List<LookupElement>) {}
  /**
   * Called for each non-null tuple with a lifetime that ends when the tuple changes or is cleared.
   * The incremented sessionId is captured so this session's handlers can detect that a later
   * session has started.
   */
  private fun subscribeToSession(sessionLifetime: Lifetime, completionTuple: CompletionTuple,
                                 textControlModel: TextControlModel, editor: Editor) {
    val completionStateData = getCompletionStateData(editor)

    val session = completionTuple.session
    val completionParams = completionTuple.parameters
    val processingSessionId = completionStateData.sessionId.incrementAndGet()

    logger.takeIf(Logger::isTraceEnabled)?.trace("Start viewing completion session #$processingSessionId for synced offset ${completionParams.offset} and type ${completionParams.mode}")
    val clientProjectSession = project.frontendProjectSession

    // Ending the session clears the editor's shared data, whichever session last wrote it.
    sessionLifetime.onTermination { onSessionTerminated(this, completionStateData) }
    session.refreshFrontend.advise(sessionLifetime) {
      onRefreshRequested(this, completionStateData, sessionLifetime, it)
    }

    session.completionItems.adviseOn(sessionLifetime, clientProjectSession.protocol.scheduler.backgroundScheduler) {
      onCompletionItemsReceived(clientProjectSession, this, completionStateData, sessionLifetime, session,
                                processingSessionId, it)
    }
    session.isSoft.adviseOn(sessionLifetime, clientProjectSession.protocol.scheduler.backgroundScheduler) {
      onFocusBehaviourReceived(this, completionStateData, it)
    }
    session.sessionState.adviseOn(sessionLifetime, clientProjectSession.protocol.scheduler.backgroundScheduler) {
      onSessionStateReceived(this, completionStateData, processingSessionId, textControlModel, it)
    }
    // Set only after every handler is registered, so items the backend sends afterwards find a
    // subscriber.
    session.readyToReceiveItems.set(true)
    completionStarted(sessionLifetime, editor, completionParams.offset)
    logger.takeIf(Logger::isTraceEnabled)?.trace("finished viewing the completion session $processingSessionId")
  }

  /**
   * State, items, light count and focus return to their defaults together under the lock; the hook
   * runs outside it.
   */
  private fun clearState(completionStateData: CompletionStateData) {
    logger.takeIf(Logger::isTraceEnabled)?.trace("clearing state of completion state data")
    synchronized(completionStateData.lock) {
      completionStateData.lightItemsCount = 0
      completionStateData.state.value = CompletionSessionState.Inactive
      completionStateData.allLookupItems.clear()
      completionStateData.focusBehaviour = FocusBehaviour.Hard
    }

    stateCleared()
  }

  /**
   * Called on the event dispatch thread; invocationCount 0 means an auto-popup. With the default
   * shouldRestartCompletionSession every call ends the current session and starts a new one.
   */
  fun ensureCompletionIsRunning(editor: Editor, completionType: CompletionType, invocationCount: Int,
                                customPrefix: String? = null,
                                customHost: String? = null) {
    if (!isTypingSessionCompletionEnabled()) {
      return
    }

    logger.takeIf(Logger::isTraceEnabled)?.trace("ensureCompletionIsRunning: start")
    val textControlModel = editor.textControlModel
    val completionStateData = getCompletionStateData(editor)
    ApplicationManager.getApplication().assertIsDispatchThread()

    val adjustedCompletionType = adjustCompletionType(completionType, invocationCount)
    val isAutoPopup = invocationCount == 0
    if (shouldRestartCompletionSession(editor, adjustedCompletionType, isAutoPopup, customPrefix, customHost)) {
      val state = completionStateData.state
      val session = textControlModel?.completionModel?.completionSession?.value
      val currentMode = session?.parameters?.mode?.name

      terminateCurrentCompletion(editor, "'Ensure completion is running' reschedules the completion. State : $state, " +
                                         "CurrentCompletionMode: $currentMode, Requested Completion Type: $completionType")
      restartRightAway(editor,
                       CompletionSessionParameters(adjustedCompletionType, invocationCount, customPrefix, customHost))
    }
    else
      logger.takeIf(Logger::isTraceEnabled)?.trace("Keeping current completion session with state ${completionStateData.state.value}")
  }

  protected open fun adjustCompletionType(completionType: CompletionType, invocationCount: Int): CompletionType {
    // A second basic invocation asks for class-name completion; BASIC with count 1 or SMART with
    // count 2 is returned unchanged.
    return if (completionType == CompletionType.BASIC && invocationCount == 2) {
      CompletionType.CLASS_NAME
    } else {
      completionType
    }
  }

  protected open fun shouldRestartCompletionSession(editor: Editor, completionType: CompletionType,
                                                       isAutoPopup: Boolean, customPrefix: String?,
                                                       customHost: String?): Boolean {
    return true
  }

  /**
   * Items with a negative id become a plain lookup string with no link to the backend; the others
   * become protocol items tied to the session lifetime and complete call. Both carry the backend
   * priority.
   */
  private fun createLookupElement(
    clientProjectSession: ClientProjectSession,
    backendCompletionItem: CompletionItem,
    priority: Double,
    sessionLifetime: Lifetime,
    complete: IRdCall<in CompleteData, Boolean>
  ): LookupElement {
    val lookupElement =  if (backendCompletionItem.id < 0) {
      LookupElementBuilder.create(backendCompletionItem.shortText)
    }
    else {
      createProtocolLookupItem(clientProjectSession, backendCompletionItem, complete, sessionLifetime)
    }
    return PrioritizedLookupElement.withPriority(lookupElement, priority)
  }

  protected open fun createProtocolLookupItem(
    session: ClientProjectSession,
    completionItem: CompletionItem,
    completeCall: IRdCall<in CompleteData, Boolean>,
    currentSessionLifetime: Lifetime): LookupElement {

    val base = ProtocolLookupItem(session, completionItem, completeCall, currentSessionLifetime)
    // Items hinted MLIgnore are wrapped with MLRankingIgnorable.
    if (completionItem.scoringHints.contains(ScoringHint.MLIgnore)) {
      return MLRankingIgnorable.wrap(base)
    }
    return base
  }

  /**
   * Returns early while saveSession is set, when the backend disables completion for the editor,
   * when shouldBeTriggered declines, or without a text control model.
   */
  protected open fun restartRightAway(editor: Editor, completionParameters: CompletionSessionParameters) {
    if (!isTypingSessionCompletionEnabled()) {
      return
    }
    ApplicationManager.getApplication().assertIsDispatchThread()
    val completionStateData = getCompletionStateData(editor)
    if (completionStateData.saveSession) {
      logger.takeIf(Logger::isTraceEnabled)?.trace("trying to restart current session while completing an item")
      return
    }

    logger.takeIf(Logger::isTraceEnabled)?.trace("restartRightAway.before")
    val ideBackend = IdeBackend.getInstance(project)

    if (!ideBackend.isCompletionEnabled(editor)) return

    if (!shouldBeTriggered(editor, completionParameters.type)) return

    val completionMode = toCompletionMode(completionParameters.type)
    val textControlModel = editor.textControlModel ?: return
    val startOffset = editor.startOffset
    var prefix = completionParameters.prefix
    // When a PSI file is available, the prefix is recomputed from the document
    val file = editor.getPsiFile()
    if (file != null) {
      // mayTrustLookup is the auto-popup flag, so a prefix taken from the open lookup is used only
      // for auto-popup requests.
      prefix = getCompletionPrefix(startOffset, editor.document, file, textControlModel.currentOffsetSafe, editor,
                                   completionParameters.isAutoPopup)
    }

    // The last argument is true when the editor has more than one caret.
    val backendParameters = CompletionParameters(completionMode, completionParameters.isAutoPopup, completionParameters.invocationCount,
                                                 startOffset, prefix, completionParameters.customHost,
                                                 editor.caretModel.caretCount > 1)

    // next() ends the previous session lifetime first, whose bracket closing clears the old tuple,
    // and that in turn resets the data to Inactive before the new tuple is set.
    val sessionLifetimeDefinition = PerClientState.getInstance(project).completionSessionLifetimes.next()
    val sessionProperty = textControlModel.completionModel.completionSession
    val newCompletionTuple = CompletionTuple(backendParameters)

    logger.takeIf(Logger::isTraceEnabled)?.trace("restartRightAway. start session with offset ${newCompletionTuple.parameters.offset} and type ${newCompletionTuple.parameters.mode}")

    // Set after the previous session was cleared to Inactive, so waiters that start now block
    // instead of returning at once.
    synchronized(completionStateData.lock) {
      completionStateData.state.value = CompletionSessionState.InProgress
    }

    // bracket runs the first block now and the second when this session lifetime ends.
    sessionLifetimeDefinition.bracket({
      setSession(sessionProperty, newCompletionTuple)
    }, {
      terminatePreviousSession(editor, this)
    })
  }

  /**
   * Declines while an item is being completed, when the registry key is off, or when the test flag
   * disables backend completion.
   */
  protected open fun shouldBeTriggered(editor: Editor, type: CompletionType): Boolean {
    if (!isTypingSessionCompletionEnabled()) {
      return false
    }
    val completionStateData = getCompletionStateData(editor)
    if (completionStateData.saveSession) {
      logger.takeIf(Logger::isTraceEnabled)?.trace("trying to restart current session while completing an item")
      return false
    }

    return Registry.`is`(triggerCompletionKey) && !backendCompletionDisabled
  }

  protected open fun completionStarted(sessionLifetime: Lifetime, editor: Editor, offset: Int) {
  }

  open fun beforeCompletionItemInserted(session: ClientProjectSession) {
  }

  /**
   * cursor counts items already given to this consumer and is advanced by takeNewItems, so
   * repeated calls add only newer items. Returns false with no session or nothing new; otherwise
   * isConsumerReady decides.
   */
  fun consumeItems(
    editor: Editor,
    consumer: CompletionResultSet,
    consumerLifetime: Lifetime,
    cursor: Ref<Int>,
    filterAndCustomAction: (LookupElement) -> Boolean
  ) : Boolean {
    val completionStateData = getCompletionStateData(editor)
    logger.takeIf(Logger::isTraceEnabled)
      ?.trace("consuming items. Wait for items to be fetched.... Session state is ${completionStateData.state.value}")
    if (!completionStateData.hasSession) return false

    val items = awaitItems(completionStateData, consumerLifetime, cursor) ?: return false
    logger.takeIf(Logger::isTraceEnabled)?.trace("Items fetched. Consuming them....")
    dumpLookupItems(items)
    addItemsToConsumer(items, consumer, completionStateData, filterAndCustomAction)
    logger.trace("Items consumed")
    return isConsumerReady(editor)
  }

  /**
   * The first lightItemsCount accepted items go in as one group, later ones one by one: with a
   * count of 3 and 5 accepted items, items 1 to 3 are buffered, flushed when item 4 is accepted,
   * then items 4 and 5 are consumed singly. The counter restarts at 0 on every call.
   */
  private fun addItemsToConsumer(
    items: List<LookupElement>,
    consumer: CompletionResultSet,
    completionStateData: CompletionStateData,
    filterAndCustomAction: (LookupElement) -> Boolean
  ) {
    val activeLookup = LookupManager.getInstance(project).activeLookup
    var totalConsumed = 0
    val lightItemsGroup = ArrayList<LookupElement>()
    logger.takeIf { it.isTraceEnabled }
      ?.trace("adding ${items.size} items to consumer. Light items count = ${completionStateData.lightItemsCount}")
    items.forEachIndexed { index, item ->
      if ((index + 1) % 100 == 0) ProgressManager.checkCanceled()
      if (filterAndCustomAction(item)) {
        totalConsumed++
        if (totalConsumed > completionStateData.lightItemsCount) {
          if (lightItemsGroup.isNotEmpty()) {
            logger.takeIf { it.isTraceEnabled }
              ?.trace("addAllElements for ${lightItemsGroup.size} light items items...")
            // A disposed lookup ends the call; the remaining items are not added.
            if ((activeLookup as? LookupImpl).isLookupDisposed()) return
            consumer.addAllElements(lightItemsGroup)
            lightItemsGroup.clear()
          }

          if ((activeLookup as? LookupImpl).isLookupDisposed()) return
          consumer.consume(item)
        }
        else lightItemsGroup.add(item)
      }
    }

    // With fewer accepted items than lightItemsCount the group is only flushed here.
    if (lightItemsGroup.isNotEmpty()) {
      logger.takeIf { it.isTraceEnabled }?.trace("added $lightItemsGroup only light items")
      if ((activeLookup as? LookupImpl).isLookupDisposed()) return
      consumer.addAllElements(lightItemsGroup)
    }
  }

  protected open fun isConsumerReady(editor: Editor): Boolean {
    return true
  }

  /**
   * True only in unit-test mode for a lookup already disposed.
   */
  private fun LookupImpl?.isLookupDisposed(): Boolean {
    if (application.isUnitTestMode && this != null && Disposer.isDisposed(this)) {
      logger.trace("Disposing lookup detected. Stop adding items")
      return true
    }
    return false
  }

  private fun dumpLookupItems(lightItemsRef: List<LookupElement>) {
    if (logger.isTraceEnabled) {
      // Logs at most the first 40 lookup strings, plus the last one.
      val itemsPresentation = lightItemsRef.take(40)
        .fold("\n") { acc, item -> acc + "\'${item.lookupString}\'" + "\n" }
      logger.trace("""
          Dumping items:
          $itemsPresentation
          last item is ${lightItemsRef.lastOrNull()?.lookupString}
        """.trimIndent())
    }
  }

  fun getCompleteItemCookie(editor: Editor) : Closeable{
    val completionStateData = getCompletionStateData(editor)
    ApplicationManager.getApplication().assertIsDispatchThread()
    // No session: a no-op Closeable, so saveSession stays unset.
    if (!completionStateData.hasSession) return Closeable { }
    return CompleteItemCookie(editor, this)
  }

  private class CompleteItemCookie(val editor: Editor, val completionHost: FrontendCompletionHost) : Closeable {
    init {
      ApplicationManager.getApplication().assertIsDispatchThread()
      val completionStateData = getCompletionStateData(editor)
      require(completionStateData.hasSession)
      completionStateData.saveSession = true
    }

    /**
     * saveSession is cleared first because terminateCurrentCompletion and restartRightAway return
     * early while it is set; then the session ends and a basic session with invocation count 0
     * starts.
     */
    override fun close() {
      val completionStateData = getCompletionStateData(editor)
      completionStateData.saveSession = false
      require(completionStateData.hasSession)
      completionHost.terminateCurrentCompletion(editor, "CompleteItemCookie.close")
      completionHost.restartRightAway(editor, CompletionSessionParameters(CompletionType.BASIC, 0))
    }
  }

  fun terminateCurrentCompletion(editor: Editor, reason: String) {
    if (!isTypingSessionCompletionEnabled()) {
      return
    }
    ApplicationManager.getApplication().assertIsDispatchThread()
    val completionStateData = getCompletionStateData(editor)
    // While an item is being completed the session is kept.
    if (completionStateData.saveSession) {
      logger.takeIf(Logger::isTraceEnabled)?.trace("trying to terminate current session while completing an item")
      return
    }
    val textControlModel = editor.textControlModel ?: return
    logger.trace("Completion session is about to be terminated. Reason:\n $reason")

    val session = textControlModel.completionModel.completionSession.value
    // An unbound session is left in place.
    if (session != null && !session.isBound) {
        logger.trace("Terminating session on unbound state")
        return
    }
    // Clearing the property ends the session lifetime given by viewNotNull, which runs
    // onSessionTerminated and clears the data.
    textControlModel.completionModel.completionSession.value = null
  }

  fun terminateSessionsForAllEditors(reason: String) {
    if (!isTypingSessionCompletionEnabled()) {
      return
    }
    EditorFactory.getInstance().allEditors.forEach { editor ->
      if (project == editor.project) {
        terminateCurrentCompletion(editor, reason)
      }
    }
  }

  /**
   * Runs action once, when the current session ends, or the next one if none is set; throws when
   * the editor has no completion session property.
   */
  fun onCurrentSessionTerminated(editor: Editor, action: () -> Unit) {
    if (!isTypingSessionCompletionEnabled()) {
      return
    }
    val completionSessionProperty = editor.textControlModel?.completionModel?.completionSession
        ?: error("you cannot call this api without completion session")

    val lifetimeDefinition = serviceLifetime.createNested()

    completionSessionProperty.viewNotNull(lifetimeDefinition.lifetime) { sessionLifetime, completionTuple ->
      runOnSessionEnd(action, lifetimeDefinition, sessionLifetime, completionTuple)
    }
  }

  fun waitForFirstResults(editor: Editor, lifetime: Lifetime) {
    if (!isTypingSessionCompletionEnabled()) {
      return
    }
    val completionStateData = getCompletionStateData(editor)

    // Returns at once if items exist or the state is already final or Inactive.
    synchronized(completionStateData.lock) {
      if (completionStateData.allLookupItems.isNotEmpty() ||
          completionStateData.state.value >= CompletionSessionState.Completed ||
          completionStateData.state.value == CompletionSessionState.Inactive) return
    }
    val syncEventWithInterrupt = SyncEventWithInterrupt()
    // Waits up to 15000 ms, then throws TimeoutException from checkFirstResultsWait.
    val completionTimeout = 15000
    val startTime = System.currentTimeMillis()
    syncEventWithInterrupt.waitFor(lifetime, false) {
      checkFirstResultsWait(completionStateData, startTime, completionTimeout, this, syncEventWithInterrupt)
    }
  }

  /**
   * Called when waiting for completion items times out.
   */
  protected open fun onCompletionTimeout() {}

  private fun awaitItems(completionStateData: CompletionStateData,
                         consumerLifetime: Lifetime,
                         lastSeenItemsCount: Ref<Int>) : List<LookupElement>? {
    // In a final state no more items arrive, so whatever is new is taken without waiting, possibly
    // null.
    synchronized(completionStateData.lock) {
      if (completionStateData.state.value >= CompletionSessionState.Completed ||
          completionStateData.state.value == CompletionSessionState.Inactive) {
        return takeNewItems(completionStateData, lastSeenItemsCount)
      }
    }

    val syncEventWithInterrupt = SyncEventWithInterrupt()
    val completionTimeout = 15000
    val startTime = System.currentTimeMillis()
    val newItemsRef = Ref<List<LookupElement>?>()
    syncEventWithInterrupt.waitFor(consumerLifetime, false) {
      checkItemsWait(completionStateData, startTime, completionTimeout, this, newItemsRef, lastSeenItemsCount, syncEventWithInterrupt)
    }
    // Stays null if the wait ends through a state change or the lifetime without new items.
    return newItemsRef.get()
  }

  /**
   * Both callers hold the lock. With 10 items and a cursor of 4, items 4 to 9 (6 items) are copied
   * and the cursor becomes 10; nothing new gives null.
   */
  private fun takeNewItems(completionStateData: CompletionStateData, lastSeenItemsCount: Ref<Int>): List<LookupElement>? {
    if (completionStateData.allLookupItems.size > lastSeenItemsCount.get()) {
      val newItems = completionStateData.allLookupItems.subList(lastSeenItemsCount.get(),
                                                               completionStateData.allLookupItems.size).toList()
      lastSeenItemsCount.set(completionStateData.allLookupItems.size)
      return newItems
    }
    return null
  }

  fun getBackendFocusBehaviour(editor: Editor): FocusBehaviour {
    return getCompletionStateData(editor).focusBehaviour
  }

  /**
   * Scans forward from the selection end, or the caret without a selection, over Java identifier
   * characters: in "fooBar(" with the caret at 3 it returns 6.
   */
  open fun getIdentifierEnd(caret: Caret, editor: Editor, psiFile: PsiFile): Int {
    val sequence = editor.document.charsSequence
    var index = if (caret.hasSelection()) caret.selectionEnd else caret.offset
    while (index < sequence.length && Character.isJavaIdentifierPart(sequence[index])) {
      index++
    }
    return index
  }

  protected fun tryGetCompletionPrefixFromLookup(editor: Editor?): String? {
    val lookup = LookupManagerImpl.getActiveLookup(editor)
    val currentItem = lookup?.currentItem ?: return null
    val prefix = lookup.itemPattern(currentItem)
    // Only a lookup pattern containing a space is used; a single-word pattern gives null so the
    // document is read instead.
    if (prefix.contains(' ')) return prefix
    return null
  }

  open fun getCompletionPrefix(documentOffset: Int, document: Document, psiFile: PsiFile, completionOffset: Int,
                                  editor: Editor? = null, mayTrustLookup: Boolean = true): String {
    if (mayTrustLookup) {
      val fromLookup = tryGetCompletionPrefixFromLookup(editor)
      if (fromLookup != null) return fromLookup
    }
    // Otherwise the identifier prefix ending at documentOffset is read from the document.
    return CompletionUtil.findIdentifierPrefix(document,
                                               documentOffset,
                                               StandardPatterns.character().javaIdentifierPart(),
                                               StandardPatterns.character().javaIdentifierStart())

  }

  fun fireCurrentLookupItemChanged(currentCompletionItem: CompletionItem, editor: Editor) {
    val model = editor.textControlModel ?: return
    // The temporary lifetime lets the value be set from a background thread while pumping is
    // suppressed; finally ends it on every path, early returns included.
    val tmpLifetime = LifetimeDefinition()
    try {
      (project.applicationProtocol.scheduler as IRdDispatcher).allowBackgroundThreadAndSuppressPumping(tmpLifetime.lifetime)

      val session = model.completionModel.completionSession.value ?: return
      val currentSelectedItem = session.session?.currentSelectedItem ?: return
      currentSelectedItem.set(currentCompletionItem)
    }
    finally { tmpLifetime.terminate() }
  }

  class MyFrontendTextControlHostListener : FrontendTextControlHostListener {
    companion object {
      private fun forwardSession(project: Project, editorModel: TextControlModel, editor: Editor,
                                 completionSessionLifetime: Lifetime, completionTuple: CompletionTuple) {
        getInstance(project).subscribeToSession(completionSessionLifetime, completionTuple, editorModel, editor)
      }
    }

    override fun editorBound(lifetime: Lifetime,
                             appSession: ClientAppSession,
                             textControlId: TextControlId,
                             editorModel: TextControlModel,
                             editor: Editor) {
      if (!isTypingSessionCompletionEnabled()) {
        return
      }
      val project = editor.project ?: return
      // Each non-null tuple is forwarded with a lifetime that ends when the tuple is replaced or
      // cleared, or the editor binding ends.
      editorModel.completionModel.completionSession.viewNotNull(lifetime) { lt, completionTuple: CompletionTuple ->
        forwardSession(project, editorModel, editor, lt, completionTuple)
      }
    }
  }
}

/**
 * Created on first access per editor and shared by all its sessions, which the session id tells
 * apart.
 */
val Editor.completionStateData by userData(::createCompletionStateData)

private fun createCompletionStateData(editor: Editor) = CompletionStateData()
