/*
 * Routes typed characters and editor actions through a typing session, so that each keystroke or
 * action is sent to the backend as an operation while it is also applied optimistically in the
 * frontend editor. The service tracks at most one session at a time in activeSessionMediator. A
 * session opens lazily on the first keystroke or action, and its mediator's lifetime owns the
 * editor listeners, the command suppression and the protocol's typingSession value, all of which
 * end with it. Termination rules are checked before each keystroke or action and can force-close
 * the current session. Callers that need backend-synced text queue work through
 * adviseBackendTypingsSynced.
 */
package com.jetbrains.rider.editorActions

import com.intellij.codeInsight.editorActions.TypedHandlerDelegate
import com.intellij.codeInsight.lookup.LookupManager
import com.intellij.openapi.Disposable
import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.actionSystem.IdeActions
import com.intellij.openapi.actionSystem.ex.AnActionListener
import com.intellij.openapi.client.ClientAppSession
import com.intellij.openapi.client.ClientProjectSession
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.event.EditorFactoryListener
import com.intellij.openapi.project.Project
import com.intellij.openapi.rd.createNestedDisposable
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.util.registry.Registry
import com.intellij.util.application
import com.jetbrains.rd.actions.RdDataContextManager
import com.jetbrains.rd.ide.Suppressor
import com.jetbrains.rd.ide.model.TypedAction
import com.jetbrains.rd.ide.model.TypedKey
import com.jetbrains.rd.ide.model.TypingSessionState
import com.jetbrains.rd.ide.model.getRiderProjectDocumentOperationModel
import com.jetbrains.rd.platform.protocol.getAsRdDispatcher
import com.jetbrains.rd.platform.util.idea.LifetimedService
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.reactive.IOptProperty
import com.jetbrains.rd.util.reactive.OptProperty
import com.jetbrains.rdclient.RiderOnly
import com.jetbrains.rdclient.client.getFrontendProjectSession
import com.jetbrains.rdclient.client.getProtocol
import com.jetbrains.rdclient.client.getProtocolModel
import com.jetbrains.rdclient.document.getDocumentSynchronizer
import com.jetbrains.rdclient.document.getEditorSynchronizer
import com.jetbrains.rdclient.document.getTextControlId
import com.jetbrains.rdclient.editorActions.cwm.FrontendTypeKeyRequest
import com.jetbrains.rdclient.editors.FrontendTextControlHostListener
import com.jetbrains.rdclient.patches.isTypingSessionEnabled
import com.jetbrains.rdclient.services.AppLevelIdeBackend
import com.jetbrains.rdclient.services.IdeBackend
import com.jetbrains.rdclient.util.idea.hasMultipleEditPoints
import com.jetbrains.rider.document.FrontendCommandsHost
import com.jetbrains.rider.document.TextBufferDocumentSynchronizer
import com.jetbrains.rider.editors.EditorSynchronizerWithTypingSession
import com.jetbrains.rider.editors.LastFocusedEditorSuppressor
import org.jetbrains.annotations.TestOnly

@RiderOnly(
   reason = "Replaced with requests system",
   see = FrontendTypeKeyRequest::class
)
open class TypingSessions(
   val session: ClientProjectSession
) : LifetimedService(),
   EditorFactoryListener,
   ITypingSessions {

   companion object {
      private val logger = Logger.getInstance(TypingSessions::class.java)

      /**
       * Shared by every instance through the companion object and post-incremented on each open,
       * so the first session gets id 0. It feeds both TypingSessionState and the trace logs.
       */
      private var sessionId = 0

      /**
       * Registry key that isEnabled requires, alongside the patch flag and the custom policy.
       */
      private const val asyncTypingKey = "rider.typing.async"
      /**
       * In the code here, only isAllowedActions reads these ids.
       */
      internal val allowedActions = setOf(
         IdeActions.ACTION_EDITOR_ENTER,
         IdeActions.ACTION_EDITOR_TAB,
         IdeActions.ACTION_EDITOR_UNINDENT_SELECTION,
         IdeActions.ACTION_EDITOR_DELETE,
         IdeActions.ACTION_EDITOR_BACKSPACE,
         IdeActions.ACTION_EDITOR_MOVE_CARET_LEFT,
         IdeActions.ACTION_EDITOR_MOVE_CARET_RIGHT,
         IdeActions.ACTION_EDITOR_ESCAPE,
         IdeActions.ACTION_CHOOSE_LOOKUP_ITEM,
         "EditorChooseLookupItemReplace",
         "EditorChooseLookupItemCompleteStatement"
      )

      /**
       * These caret moves count only while a completion lookup is open, so caret down with no
       * popup is rejected.
       */
      internal val allowedActionsWithActiveLookup = setOf(
         IdeActions.ACTION_EDITOR_MOVE_CARET_DOWN,
         IdeActions.ACTION_EDITOR_MOVE_CARET_UP
      )

      private fun createSuppressor(): Suppressor {
         val suppressor = Suppressor()
         return suppressor
      }
      fun isEnabled(project: Project): Boolean = isEnabled(project.getFrontendProjectSession())
      fun isEnabled(session: ClientProjectSession): Boolean = isEnabled(session.appSession)
      /**
       * All three checks must pass: typing sessions are enabled, the policy does not force-disable
       * async typing for this app session, and the registry key is on.
       */
      fun isEnabled(session: ClientAppSession): Boolean = isTypingSessionEnabled() && !CustomTypingSessionPolicy.forceDisableAsyncTyping(session) && Registry.`is`(asyncTypingKey)
      fun getInstance(project: Project): ITypingSessions = getInstance(project.getFrontendProjectSession())
      /**
       * Throws IllegalStateException if the session has no ITypingSessions service registered.
       */
      fun getInstance(session: ClientProjectSession): ITypingSessions =
         session.getService(ITypingSessions::class.java) ?: error("Can't find service for $session")
      /**
       * Runs the deferred function only when the session finished with CommitResult.Commited. On a
       * rollback the function is dropped and only traced. The string s is used just for logging.
       */
      private fun runAfterSync(function: () -> Unit, s: String, result: CommitResult) {
         if (result == CommitResult.Commited) {
            if (logger.isTraceEnabled) logger.trace("executing action $s after successful document sync")
            function()
         } else {
            if (logger.isTraceEnabled) logger.trace("Action '$s' was not executed, cause the document was rolled back")
         }
      }

      /**
       * Invoked when the suppressor releases during a mediator's lifetime, pushing out the
       * operations that were held back.
       */
      private fun flushMediator(mediator: TypingSessionMediator) {
         mediator.flushQueuedOperations()
      }
      /**
       * Opening half of the lifetime bracket: it raises the flag, records the mediator, then
       * publishes the session state to the backend model.
       */
      private fun activateSession(sessions: TypingSessions, activeSessionMediator: TypingSessionMediator, state: TypingSessionState) {
         sessions.isSessionActive.set(true)
         sessions.activeSessionMediator = activeSessionMediator
         sessions.session.getProtocolModel().getRiderProjectDocumentOperationModel().typingSession.value = state
      }

      /**
       * Closing half of the bracket. The mediator and protocol value are cleared and rule state
       * reset before isSessionActive turns false, so anything reacting to that flag sees no active
       * session.
       */
      private fun closeSession(sessions: TypingSessions, sessionId: Int) {
         sessions.activeSessionMediator = null
         sessions.session.getProtocolModel().getRiderProjectDocumentOperationModel().typingSession.value = null

         for (rule in sessions.terminationRules) {
            rule.clearState()
         }

         if (logger.isTraceEnabled) logger.trace(">> Close typing session $sessionId")
         sessions.isSessionActive.set(false)
      }

      /**
       * Used as the pump condition in waitForSessionTermination.
       */
      private fun isSessionOpen(sessions: TypingSessions): Boolean = sessions.hasActiveSession()

      /**
       * Because && binds tighter than ||, an action from the second set passes only when a lookup
       * is also active in this editor.
       */
      @TestOnly
      fun isAllowedActions(actionId: String, editor: Editor): Boolean {
         return allowedActions.contains(actionId)
                || LookupManager.getActiveLookup(editor) != null && allowedActionsWithActiveLookup.contains(actionId)
      }
   }

   val project: Project
      get() = session.project
   /**
    * There is a single rule; its state is cleared on every session close.
    */
   private val terminationRules: List<TerminationOnModificationAfterMoveCaret> = listOf(TerminationOnModificationAfterMoveCaret())

   /**
    * Non-null exactly while a mediator's lifetime bracket is open; it is assigned and cleared only
    * by activateSession and closeSession.
    */
   private var activeSessionMediator: TypingSessionMediator? = null
   /**
    * True only while executeTypedAction builds the data context model; it is reset in a finally
    * block.
    */
   var isUnderTypingContextCalculation = false
      private set

   /**
    * True only while an optimistic action runs inside executeTypedAction.
    */
   var isUnderOptimisticTyping = false
      private set

   override val isSessionActive: IOptProperty<Boolean> = OptProperty(false)
   override val suppressor: Suppressor by lazy(::createSuppressor)

   /**
    * Synced when no session is open or the open session has only read-only typing assists.
    */
   override val isTypingSessionSynced: Boolean
      get() {
         val mediator = activeSessionMediator ?: return true
         return !mediator.hasWritableTypingAssist
      }

   /**
    * Three paths: with no session the action runs now; with only read-only assists it also runs
    * now; otherwise it waits for sessionFinishedSignal and runs only if that result is Commited.
    * The lifetime can drop the wait.
    */
   override fun adviseBackendTypingsSynced(id: String, lifetime: Lifetime, action: () -> Unit) {
      val activeSessionMediator = this.activeSessionMediator
      if (activeSessionMediator == null) {
         if (logger.isTraceEnabled) logger.trace("Document is synced, execute '${id}' right away")
         action()
      } else {
         if (!activeSessionMediator.hasWritableTypingAssist) {
            logger.trace("Only readonly typing assists are suppressed on the frontend, execute right away")
            action()
         } else activeSessionMediator.sessionFinishedSignal.advise(lifetime) { runAfterSync(action, id, it) }
      }
   }

   /**
    * Hook called whenever an operation arrives while the mediator reports no writable typing
    * assist; subclasses may override it.
    */
   protected open fun beforeFirstWritableOperation(mediator: TypingSessionMediator) {
      mediator.beforeWritableOperation()
   }

   private fun openNewTypingSession(editor: Editor): TypingSessionMediator {
      // Post-increment, so this session takes the current counter value.
      val sessionId = TypingSessions.sessionId++
      if (logger.isTraceEnabled) logger.trace(">> Open typing session $sessionId")
      val document = editor.document
      val session = session
      // Both synchronizers must be the typing-session-capable kinds; otherwise opening fails with
      // IllegalStateException, which the callers catch.
      val documentSynchronizer = document.getDocumentSynchronizer(session.appSession) as? TextBufferDocumentSynchronizer ?: error("documentSynchronizer is null")
      val editorSynchronizer = editor.getEditorSynchronizer() as? EditorSynchronizerWithTypingSession ?: error("editorSynchronizer is null")

      val textControlId = editorSynchronizer.textControlId

      // Receives whatever mediator is still recorded, which may be null.
      beforeNewTypingSessionCreated(activeSessionMediator, editor)

      val state = TypingSessionState(textControlId, sessionId)
      val mediator = TypingSessionMediator(logger, state, editor, editorSynchronizer, documentSynchronizer, suppressor, session.appSession)

      val mediatorLifetime = mediator.lifetime

      // Frontend commands are suppressed for as long as the mediator lives.
      FrontendCommandsHost.getInstance(session.appSession).suppress(mediatorLifetime)
      // Whenever the suppressor releases during this lifetime, queued operations are flushed.
      suppressor.onRelease(mediatorLifetime) { flushMediator(mediator) }


      // Tied to the mediator lifetime, so the caret, selection and document listeners below are
      // removed when the session ends.
      val rootDisposable = mediatorLifetime.createNestedDisposable("TypingSessionMediator")

      editor.caretModel.addCaretListener(mediator, rootDisposable)
      editor.selectionModel.addSelectionListener(mediator, rootDisposable)
      editor.document.addDocumentListener(mediator, rootDisposable)

      project.messageBus.connect(rootDisposable).apply {
         // This connection is tied to the session's rootDisposable, so it ends with the session
         // it was made for.
         application.messageBus.connect(rootDisposable).apply {
            subscribe(FrontendTextControlHostListener.TOPIC, TypingSessionsOpenNewTypingSessionClosure3(project, textControlId, mediator))
         }

         // Lets the mediator observe IDE action events for the session's duration.
         subscribe(AnActionListener.TOPIC, TypingSessionsOpenNewTypingSessionClosure4(mediator))
      }

      // Activation runs here, after all listeners are attached, and closeSession runs when the
      // mediator lifetime terminates.
      mediatorLifetime.bracket({ activateSession(this, mediator, state) },
                               { closeSession(this, sessionId) })

      return mediator
   }

   protected open fun beforeNewTypingSessionCreated(
      currentSessionMediator: TypingSessionMediator?,
      newTypingSessionSource: Editor
   ) {
   }


   override fun type(
      c: Char,
      typedHandler: FrontendTypedHandler,
      editor: Editor,
      backend: IdeBackend,
      optimisticTypedHandler: (Char, Editor) -> Unit
   ): TypedHandlerDelegate.Result {
      // Both flags are computed from the typed handler before any suppression is released.
      val isCompletionTerminator = typedHandler.isCompletionTerminator(editor, c)
      val isWritable = typedHandler.isWritableTypingAssist(editor, c)

      val suppressor = LastFocusedEditorSuppressor.getInstance(project)
      // A completion terminator forces the last focused editor's suppression to be released first.
      if (isCompletionTerminator) {
         suppressor.forceReleaseSuppressionForLastFocusedEditor("typed completion terminator character '$c'")
      }

      // With multiple carets or edit points, typing bypasses the session entirely and uses the
      // synchronous strategy.
      if (editor.hasMultipleEditPoints()) {
         return SynchronousFrontendTypedHandlerStrategy.typeChar(c, typedHandler, editor, backend)
      }

      return typeCharInSession(c, isCompletionTerminator, isWritable, editor, optimisticTypedHandler)
   }

   private fun typeCharInSession(
      c: Char,
      isCompletionTerminator: Boolean,
      isWritable: Boolean,
      editor: Editor,
      optimisticTypedHandler: (Char, Editor) -> Unit
   ): TypedHandlerDelegate.Result {
      try {
         // Runs first because a rule may close the current session before one is chosen.
         terminateRulesBeforeType(c)

         val mediator: TypingSessionMediator
         val existingSessionMediator = activeSessionMediator
         if (existingSessionMediator != null) {
            if (existingSessionMediator.editor == editor) {
               if (logger.isTraceEnabled) {
                  logger.trace("Editors match. Using current sessions for ${editor.getTextControlId()}")
               }
               mediator = existingSessionMediator
            } else {
               if (logger.isTraceEnabled) logger.trace("Current session is for ${existingSessionMediator.editor.getTextControlId()} but typing is requested for ${editor.getTextControlId()}. Replacing the session with a new one.")
               // The old session is closed before the new one opens, since only one mediator is
               // tracked.
               existingSessionMediator.close("Editors don't match: current session editor is ${existingSessionMediator.editor.getTextControlId()}, typing requested for ${editor.getTextControlId()}")
               mediator = openNewTypingSession(editor)
            }
         } else {
            if (logger.isTraceEnabled) logger.trace("Current session is null. Opening a new one for editor ${editor.getTextControlId()}")
            mediator = openNewTypingSession(editor)
         }

         // A writable keystroke arriving in a session that so far has only read-only assists
         // triggers the pre-write hook.
         if (!mediator.hasWritableTypingAssist && isWritable) {
            beforeFirstWritableOperation(mediator)
         }

         // The key is sent to the backend before the frontend applies it optimistically.
         sendTypedKey(c, isCompletionTerminator, editor, mediator)

         // The token may be null. It is disposed in finally so the modification window closes even
         // if the handler throws.
         val modificationsActivation = mediator.allowModifications()
         try {
            optimisticTypedHandler(c, editor)
         }
         finally {
            modificationsActivation?.let { Disposer.dispose(it) }
         }

         // STOP keeps later typed handlers from also handling the character.
         return TypedHandlerDelegate.Result.STOP
      } catch (e: Throwable) {
         logger.error(e)
         activeSessionMediator?.close("exception while '$c' is typing")
      }

      return TypedHandlerDelegate.Result.CONTINUE
   }

   private fun sendTypedKey(
      c: Char,
      isCompletionTerminator: Boolean,
      editor: Editor,
      mediator: TypingSessionMediator
   ) {
      // Each operation carries a wall-clock nanoTime plus the mediator's own operation id.
      val timestamp = System.nanoTime()
      val operationId = mediator.getNextOperationTimestamp()
      val operation = TypedKey(c, isCompletionTerminator, timestamp, operationId)

      // Listeners are notified synchronously before the key leaves.
      project.messageBus.syncPublisher(FrontendTypedHandlerManager.BEFORE_TYPING_SENT).beforeSendType(editor, operationId, isCompletionTerminator)
      // While suppressed, a read-only copy is sent first; the regular operation is always sent as
      // well.
      if (suppressor.shouldSuppress()) {
         mediator.sendReadonlyTypedKey(operation)
      }
      mediator.sendOperation(operation)
   }

   /**
    * Unlike type, this reuses any active session without checking which editor it belongs to.
    */
   override fun executeTypedAction(actionId: String, editor: Editor, dataContext: DataContext, optimisticTypedAction: () -> Unit) {
      try {
         terminateRulesBeforeAction(actionId)

         var mediator = activeSessionMediator
         if (mediator == null) {
            mediator = openNewTypingSession(editor)
         }

         if (!mediator.hasWritableTypingAssist) beforeFirstWritableOperation(mediator)

         val dataContextModel = try {
            isUnderTypingContextCalculation = true
            RdDataContextManager.createDataContextModel(dataContext)
         } finally {
            isUnderTypingContextCalculation = false
         }
         // Frontend action ids are mapped to backend ids before being sent.
         val backendActionId = AppLevelIdeBackend.getInstance().getBackendActionId(actionId)
         mediator.sendOperation(TypedAction(backendActionId, dataContextModel, mediator.getNextOperationTimestamp()))

         val allowToken = mediator.allowModifications()
         try {
            isUnderOptimisticTyping = true
            try {
               optimisticTypedAction()
            }
            finally {
               isUnderOptimisticTyping = false
            }
         } finally { allowToken?.let { Disposer.dispose(it) } }
      } catch (e: Throwable) {
         logger.error(e)
         activeSessionMediator?.close("exception while '$actionId' action is executing")
         // After the session is closed, the optimistic action is invoked from the catch block.
         optimisticTypedAction()
      }
   }

   /**
    * Stops at the first rule that asks for termination; later rules are not consulted.
    */
   private fun terminateRulesBeforeAction(frontendId: String) {
      val iterator = terminationRules.iterator()
      while (true) {
         if (!iterator.hasNext()) {
            break
         }

         val it = iterator.next()
         if (it.shouldTerminateBeforeAction(frontendId)) {
            if (logger.isTraceEnabled) logger.trace("Before execute action '$frontendId' ")
            forceCloseActiveSession("Terminate by '${it::class.java.simpleName}' rule")
            break
         }
      }
   }

   private fun terminateRulesBeforeType(c: Char) {
      val iterator = terminationRules.iterator()
      while (true) {
         if (!iterator.hasNext()) {
            break
         }

         val it = iterator.next()
         if (it.shouldTerminateBeforeType(c)) {
            if (logger.isTraceEnabled) logger.trace("Before type '$c' char")
            forceCloseActiveSession("Terminate by '${it::class.java.simpleName}' rule")
            break
         }
      }
   }

   /**
    * The block gets the next operation timestamp and runs inside the mediator's modification
    * window. Failures close the session.
    */
   override fun executeUnderSessionWithNextTimestamp(editor: Editor, block: (Int) -> Unit) {
      try {
         var mediator = activeSessionMediator
         if (mediator == null) {
            mediator = openNewTypingSession(editor)
         }
         if (!mediator.hasWritableTypingAssist) beforeFirstWritableOperation(mediator)

         val allowToken = mediator.allowModifications()
         try {
            block(mediator.getNextOperationTimestamp())
         } finally {
            allowToken?.let { Disposer.dispose(it) }
         }
      }
      catch (e: Throwable) {
         logger.error(e)
         activeSessionMediator?.close("exception while async operation is executing")
      }
   }

   /**
    * Pairs beginTypedChar with endTypedCharCookie: the modification window stays open until the
    * returned Disposable is disposed.
    */
   override fun typeCharCookie(ch: Char, editor: Editor, project: Project): Disposable {
      beginTypedChar(ch, editor)
      return object: Disposable {
         override fun dispose() = endTypedCharCookie(ch)
      }
   }

   private fun beginTypedChar(c: Char, editor: Editor) {
      try {
         terminateRulesBeforeType(c)

         var mediator = activeSessionMediator
         if (mediator == null) {
            mediator = openNewTypingSession(editor)
         }

         // Keys sent this way are never marked as completion terminators.
         sendTypedKey(c, false, editor, mediator)
         // Unlike typeCharInSession, this returns no token; the window is ended explicitly by
         // endAllowModifications.
         mediator.startAllowModifications()
      }
      catch (e: Throwable) {
         logger.error(e)
         activeSessionMediator?.close("exception while '$c' is typing")
      }
   }

   private fun endTypedCharCookie(c: Char) {
      val mediator = activeSessionMediator
      // If the session was closed before the cookie is disposed, the window is not ended and an
      // error is logged instead.
      if (mediator == null) {
         logger.error("activeSessionMediator == null")
         return
      }

      mediator.endAllowModifications()
   }

   override fun forceCloseActiveSession(reason: String) {
      activeSessionMediator?.close(reason)
   }

   /**
    * Does nothing without a session. Otherwise it releases editor suppression, then pumps the
    * protocol queue with isSessionOpen as the condition.
    */
   override fun waitForSessionTermination(reason: String) {
      val mediator = activeSessionMediator ?: return
      LastFocusedEditorSuppressor.getInstance(project).apply { forceReleaseSuppressionForLastFocusedEditor(reason) }

      mediator.session.getProtocol().scheduler.getAsRdDispatcher().pumpProtocolQueue { isSessionOpen(this) }
   }

   /**
    * Test-only check whether a mediator is currently recorded.
    */
   @TestOnly
   override fun hasActiveSession(): Boolean = activeSessionMediator != null
}
