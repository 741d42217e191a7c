/*
 * Runs and updates frontend actions against the backend over the rd protocol, with one instance
 * per client app session. `update` sends a blocking `ActionUpdateRequest` and reduces the reply to
 * an enabled flag. `executeBackendFirst` uses that flag to choose between backend and frontend,
 * stores the choice in the data context and performs the local action. `execute` gives each call a
 * fresh sequential lifetime, which ends the previous execution, and starts an
 * `ActionExecutionSession` in it. That session publishes an `ActionExecuteRequest` on
 * `actionsModel.execute` and runs the frontend part once the backend's sync handshake arrives.
 */
package com.jetbrains.rider.actions

import com.intellij.ide.DataManager
import com.intellij.openapi.actionSystem.ActionManager
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.CommonDataKeys
import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.actionSystem.DataContextWrapper
import com.intellij.openapi.actionSystem.ex.ActionUtil
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.client.ClientAppSession
import com.intellij.openapi.components.service
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.diagnostic.getOrLogException
import com.intellij.openapi.diagnostic.logger
import com.intellij.openapi.editor.impl.EditorImpl
import com.intellij.openapi.rd.util.lifetime
import com.intellij.openapi.util.UserDataHolder
import com.intellij.util.concurrency.annotations.RequiresEdt
import com.jetbrains.rd.actions.RdDataContextManager
import com.jetbrains.rd.actions.isEnabled
import com.jetbrains.rd.framework.impl.RpcTimeouts
import com.jetbrains.rd.ide.model.ActionExecuteRequest
import com.jetbrains.rd.ide.model.ActionExecuteSyncHandshake
import com.jetbrains.rd.ide.model.ActionUpdateRequest
import com.jetbrains.rd.ide.model.ActionsModel
import com.jetbrains.rd.ide.model.actionsModel
import com.jetbrains.rd.platform.protocol.getAsRdDispatcher
import com.jetbrains.rd.platform.protocol.pumpProtocolQueue
import com.jetbrains.rd.platform.util.putUserData
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.lifetime.LifetimeDefinition
import com.jetbrains.rd.util.lifetime.SequentialLifetimes
import com.jetbrains.rd.util.reactive.setValue
import com.jetbrains.rd.util.reactive.viewNotNull
import com.jetbrains.rdclient.actions.ActionCallStrategy
import com.jetbrains.rdclient.actions.normalizeActionPlace
import com.jetbrains.rdclient.actions.base.BACKEND_ACTION_CONTINUATION_KEY
import com.jetbrains.rdclient.actions.base.BackendDelegatingAction
import com.jetbrains.rdclient.actions.cwm.InputEventDataModel
import com.jetbrains.rdclient.actions.cwm.toDataModel
import com.jetbrains.rdclient.client.getProtocol
import com.jetbrains.rdclient.services.AppLevelIdeBackend
import com.jetbrains.rdclient.util.idea.callSynchronously
import com.jetbrains.rider.editorActions.CustomTypingSessionPolicy
import com.jetbrains.rider.editors.LastFocusedEditorSuppressor

import kotlinx.coroutines.CompletableDeferred

open class RdClientActionPresentationUpdateHost(private val session: ClientAppSession) {
    companion object {
        val LOG: Logger = logger<RdClientActionPresentationUpdateHost>()
        /**
         * Resolves the session-level service, so every caller within one client session shares the
         * same host and its execution lifetimes.
         */
        fun getInstance(session: ClientAppSession): RdClientActionPresentationUpdateHost =
            session.service<RdClientActionPresentationUpdateHost>()
    }

    /**
     * Each execution lifetime is nested in the session lifetime, and defining the next one
     * terminates the previous, so at most one execution session stays alive.
     */
    protected val actionExecutionLifetimes = SequentialLifetimes(session.lifetime)


    fun execute(frontendActionId: String, event: AnActionEvent) {
        actionExecutionLifetimes.defineNext { nextLifetime, previousLifetime ->
            runActionInLifetime(event, frontendActionId, nextLifetime, previousLifetime)


        }
    }


    /**
     * Synchronously updates an action on the backend and returns whether it is enabled.
     */
    open fun update(frontendActionId: String, e: AnActionEvent): Boolean {
        // Asserts the EDT because `callSynchronously` below blocks the calling thread until the
        // backend answers or the default timeout passes.
        ApplicationManager.getApplication().assertIsDispatchThread()

        val backendId = AppLevelIdeBackend.getInstance().getBackendActionId(frontendActionId)
        // Converts the event's data context into a protocol model that is sent with the request.
        val dataModel = RdDataContextManager.createDataContextModel(e.dataContext)
        val actionsModel = session.getProtocol().actionsModel

        val actionPlace = normalizeActionPlace(e.place)
        val request = ActionUpdateRequest(actionPlace, dataModel, backendId, true)

        if (LOG.isTraceEnabled)
            LOG.trace("Start sync update for action $backendId place $actionPlace.")
        val startTime = System.nanoTime()
        // Any exception from the call, such as a timeout, is logged and turns into false, and a
        // null reply also yields false, so callers always get a plain Boolean.
        val result = LOG.runCatching {
            actionsModel.update.callSynchronously(request, session.getProtocol(), timeouts = RpcTimeouts.default)?.isEnabled()
        }.getOrLogException(LOG) ?: false

        if (LOG.isTraceEnabled)
            // Nanoseconds divided by 1e6 gives milliseconds, so 2_500_000 ns is logged as 2.5 ms.
            LOG.trace("End sync update for action $backendId place $actionPlace, took ${(System.nanoTime() - startTime) / 1e6} ms. (enabled=$result)")

        return result
    }


    /**
     * Runs on the EDT because `update` asserts it, and it performs a blocking backend round trip
     * before the local action runs.
     */
    fun executeBackendFirst(frontendActionId: String, actionEvent: AnActionEvent) {
        // Use the backend action if it is enabled, otherwise the frontend one.
        val strategy = if (update(frontendActionId, actionEvent))
            ActionCallStrategy.BackendOnly
        else
            ActionCallStrategy.FrontendOnly

        // `saveInDataContext` needs a `UserDataHolder`, so a context that is not one is wrapped
        // first.
        val dc = if (actionEvent.dataContext is UserDataHolder)
            actionEvent.dataContext
        else
            DataContextWrapper(actionEvent.dataContext)

        // A copy of the event that carries the context holding the strategy, passed on to the
        // local action.
        val eventWithUserDC = actionEvent.withDataContext(dc)
        DataManager.getInstance().saveInDataContext(
            dc,
            BackendDelegatingAction.predefinedStrategyKey,
            strategy
        )

        // Performs the frontend action registered under the same id, which reads the predefined
        // strategy from its data context.
        performLocalAction(frontendActionId, eventWithUserDC)
    }

    @Suppress("SameParameterValue")
    @RequiresEdt
    private fun performLocalAction(actionId: String, actionEvent: AnActionEvent) {
        // Throws if no frontend action is registered under this id rather than silently doing
        // nothing.
        val localAction = ActionManager.getInstance().getAction(actionId)
            ?: throw IllegalStateException("Cannot find local action $actionId")

        ActionUtil.performAction(localAction, actionEvent)
    }


    private fun runActionInLifetime(
        event: AnActionEvent,
        frontendActionId: String,
        nextLifetime: LifetimeDefinition,
        lt: Lifetime
    ) {
        // Completed by the session's termination callback below, which lets a waiting continuation
        // resume once the execution ends.
        val continuationCompleter = CompletableDeferred<Unit>()
        val backendActionContinuationKey = BACKEND_ACTION_CONTINUATION_KEY
        val actionContinuation = backendActionContinuationKey.getData(event.dataContext)
        // Set only when the data context supplies a continuation holder; otherwise the completer
        // is still completed but nothing observes it.
        actionContinuation?.continuation = RdClientActionPresentationUpdateHostExecuteClosure1x1(continuationCompleter)

        val actionPlace = event.place
        // Null when the event has no input event, such as an action invoked programmatically.
        val inputEventModel = event.inputEvent?.toDataModel()

        // The first lambda pumps the protocol queue for the handshake lifetime, and the second
        // completes the deferred when the session lifetime terminates.
        createActionExecutionSession(session, frontendActionId, event.dataContext, actionPlace, inputEventModel,
            { handshakeLifetime -> pumpHostQueue(handshakeLifetime) },
            { continuationCompleter.complete(Unit) })
            .run(nextLifetime)

        // Force synchronous handling: release editor suppression and pump the protocol queue
        if (CustomTypingSessionPolicy.forceDisableAsyncTyping(session)) {
            // Releases the last-focused-editor suppression in every project session of this client
            // before pumping.
            session.projectSessions.forEach {
                LastFocusedEditorSuppressor.getInstance(it).forceReleaseSuppressionForLastFocusedEditor("Synchronous action execution")
            }
            // Pumps the protocol queue bounded by the execution lifetime, so the synchronous path
            // keeps processing protocol traffic until the execution ends.
            pumpProtocolQueue(session.getProtocol().scheduler.getAsRdDispatcher(), nextLifetime.lifetime)
        }

    }

    /**
     * Serves as the default `intelliJActionPartDelegate`, which runs inside the handshake
     * callback.
     */
    private fun pumpHostQueue(handshakeLifetime: Lifetime) {
        pumpProtocolQueue(session.getProtocol().scheduler.getAsRdDispatcher(), handshakeLifetime)
    }


    /**
     * Factory hook that lets subclasses substitute their own session type while
     * `runActionInLifetime` keeps the wiring.
     */
    protected open fun createActionExecutionSession(
        session: ClientAppSession,
        frontendActionId: String,
        dataContext: DataContext,
        actionPlace: String,
        inputEventModel: InputEventDataModel?,
        intelliJActionPartDelegate: (Lifetime) -> Unit,
        onSessionTerminate: (() -> Unit)?
    ) = ActionExecutionSession(session, frontendActionId, dataContext, actionPlace, inputEventModel, intelliJActionPartDelegate, onSessionTerminate)

    /**
     * The default ignores `backendId` and resolves by frontend id, returning null when nothing is
     * registered.
     */
    protected open fun findAction(backendId: String, frontendId: String): AnAction? {
        return ActionManager.getInstance().getAction(frontendId)
    }


    /**
     * Holds one execution. `run` publishes the request and ties logging, termination callbacks,
     * handshake handling and cleanup to the lifetime it receives.
     */
    open class ActionExecutionSession(
        protected val session: ClientAppSession,
        protected val frontendId: String,
        protected val dataContext: DataContext,
        protected val actionPlace: String,
        protected val inputEventModel: InputEventDataModel?,
        protected val intelliJActionPartDelegate: (Lifetime) -> Unit,
        private val onSessionTerminate: (() -> Unit)?
    ) {

        /**
         * Assigned at the start of `run`. Reading it earlier, for example from
         * `terminateOnRequestChange`, would throw.
         */
        protected lateinit var topLevelExecutionLifetimeDef: LifetimeDefinition

        private fun logBeginSession(backendId: String) {
            LOG.info(">> Begin backend '$backendId' action session")
        }

        private fun logEndSession(backendId: String) {
            LOG.info("<< End backend '$backendId' action session")
        }

        private fun terminateOnRequestChange(
            request: ActionExecuteRequest,
            session: ActionExecutionSession,
            it: ActionExecuteRequest?
        ) {
            // Any other value, including null or a request from a newer execution, ends this
            // session.
            if (it != request) {
                session.topLevelExecutionLifetimeDef.terminate(true)
            }
        }

        private fun onSyncHandshake(
            session: ActionExecutionSession,
            editor: EditorImpl?,
            backendId: String,
            handshakeLifetime: Lifetime,
            handshake: ActionExecuteSyncHandshake
        ) {
            // The begin/end bracket is attached only while trace logging is enabled.
            if (LOG.isTraceEnabled) {
                handshakeLifetime.bracketIfAlive({ logHandshakeBegin(backendId) }, { logHandshakeEnd(backendId) })
            }

            // all prepare requirements must be called within handshake callback
            if (!session.afterPrepareRequirements(handshakeLifetime, handshake)) {
                // When a subclass vetoes, the handshake result is not fired and the frontend part
                // does not run.
                return
            }

            // Fires the handshake result before the frontend part runs.
            handshake.result.fire()
            // Caret position keeping stays disabled only while the handshake lifetime is alive.
            editor?.putUserData(handshakeLifetime, EditorImpl.DISABLE_CARET_POSITION_KEEPING, true)


            // In unit test mode, log that the action execution is being awaited
            if (ApplicationManager.getApplication().isUnitTestMode) {
                val backendActionId = AppLevelIdeBackend.getInstance().getBackendActionId(session.frontendId)
                LOG.info("Start waiting action execution with id '$backendActionId'.")
            }

            // Runs the frontend part, by default pumping the protocol queue, bound to the
            // handshake lifetime.
            session.intelliJActionPartDelegate(handshakeLifetime)
        }

        private fun logHandshakeBegin(backendId: String) {
            LOG.trace(">> Begin backend '$backendId' action handshake")
        }

        private fun logHandshakeEnd(backendId: String) {
            LOG.trace("<< End backend '$backendId' action handshake")
        }

        /**
         * Clears the published request only if a value is still set.
         */
        private fun resetExecuteValue(model: ActionsModel) {
            if (model.execute.value != null)
                model.execute.value = null
        }

        /**
         * Order matters: the lifetime field is set first, then the pre-hook and change listener
         * run, then the request is published, then handshake observation, cleanup and the
         * post-hook follow.
         */
        open fun run(executionLifetimeDefinition: LifetimeDefinition) {
            val rdDataContext = RdDataContextManager.createDataContextModel(dataContext)
            val backendId = AppLevelIdeBackend.getInstance().getBackendActionId(frontendId)
            val request = ActionExecuteRequest(rdDataContext, backendId)
            // Null unless the context's editor is an `EditorImpl`, in which case caret position
            // keeping is disabled during the handshake.
            val editor = dataContext.getData(CommonDataKeys.EDITOR) as? EditorImpl
            val actionsModel = session.getProtocol().actionsModel

            // Must be set before the change listener is advised, because that listener reads this
            // field.
            this.topLevelExecutionLifetimeDef = executionLifetimeDefinition
            val lifetime = topLevelExecutionLifetimeDef.lifetime

            beforePrepareRequirements(lifetime)

            lifetime.bracketIfAlive({ logBeginSession(backendId) }, { logEndSession(backendId) })
            onSessionTerminate?.let {
                // Runs `onSessionTerminate`, when present, as soon as the execution lifetime ends.
                lifetime.onTermination(it)
            }

            // Advised before the request is set, so a later replacement of the value by another
            // request or by null terminates this session.
            actionsModel.execute.change.advise(lifetime) {
                terminateOnRequestChange(request, this, it)
            }
            // Publishes this request on the shared execute property for the backend to act on.
            actionsModel.execute.setValue(lifetime, request)




            // The callback runs for each non-null handshake with a lifetime that ends when the
            // value changes or the execution lifetime ends.
            request.handshake.viewNotNull(lifetime) { handshakeLifetime, handshake ->
                onSyncHandshake(this, editor, backendId, handshakeLifetime, handshake)
            }
            // Clears the execute property when this execution ends so no stale request remains
            // published.
            lifetime.onTerminationIfAlive { resetExecuteValue(actionsModel) }

            // Subclass hook called after all wiring, receiving the execution lifetime.
            onActiveExecution(backendId, executionLifetimeDefinition)
        }


        protected open fun onActiveExecution(
            backendActionId: String,
            executionLifetime: Lifetime
        ) {

        }

        /**
         * Runs before the request is published; the default does nothing.
         */
        protected open fun beforePrepareRequirements(topLevelExecutionLifetime: Lifetime) {

        }

        protected open fun afterPrepareRequirements(
            handshakeLifetime: Lifetime,
            handshake: ActionExecuteSyncHandshake
        ): Boolean {
            // The default always lets the handshake proceed.
            return true
        }


    }
}
