package com.jetbrains.rider.intentions.altEnter

import com.intellij.codeWithMe.ClientId
import com.intellij.openapi.components.service
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.project.Project
import com.intellij.util.application
import com.jetbrains.ide.model.popups.CanceledPopupMenuMarker
import com.jetbrains.ide.model.popups.IRdPopupMenuModel
import com.jetbrains.ide.model.popups.RdEmptyPopupMenuModel
import com.jetbrains.ide.model.popups.RdPopupMenuModel
import com.jetbrains.rd.platform.protocol.asRdDispatcher
import com.jetbrains.rd.platform.protocol.pumpProtocolQueue
import com.jetbrains.rd.platform.util.idea.LifetimedService
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.lifetime.LifetimeDefinition
import com.jetbrains.rd.util.lifetime.defineIntersection
import com.jetbrains.rd.util.lifetime.SequentialLifetimes
import com.jetbrains.rd.util.reactive.whenTrue
import com.jetbrains.rd.util.string.printToString
import com.jetbrains.rdclient.services.IdeBackend
import com.jetbrains.rdclient.services.popups.isCurrent
import com.jetbrains.rdclient.services.uiContext.UiContextManager
import com.jetbrains.rider.actions.InterruptibleBackendActionHost
import com.jetbrains.rider.editors.LastFocusedEditorSuppressor
import com.jetbrains.rider.editors.RiderBackendInteractionHelper
import com.jetbrains.rider.settings.RdClientDotnetBundle
import org.jetbrains.concurrency.AsyncPromise
import org.jetbrains.concurrency.Promise
import org.jetbrains.concurrency.Promises
import org.jetbrains.concurrency.isPending

class ReSharperPopupMenuModelFactory<T>(private val request: PopupInvocationRequest<T>) : BulbMenuModelFactory {

    companion object {
        private val LOG = Logger.getInstance(ReSharperPopupMenuModelFactory::class.java)
    }

    override fun getPriority(): Int = BulbMenuModelFactoryPriority.First.value

    override fun create(lifetime: Lifetime, editor: Editor, project: Project): Promise<PopupModel> {
        try {
            LastFocusedEditorSuppressor.getInstance(project).forceReleaseSuppressionForLastFocusedEditor("Release all frontend changes before executing the action")

            val stateHolder = project.service<StateHolder>()
            // Calling next() ends the lifetime taken by the previous create call in this project,
            // so only the newest request keeps running. The intersection also ends when the
            // caller's lifetime ends.
            val interruptExecutionImmediately = defineIntersection(stateHolder.executionLifetimes.next(), lifetime)
            val execLifetime = interruptExecutionImmediately.lifetime
            // The nested definition ends with the execution lifetime, but handleMenuModel can end
            // it alone. That removes the listener and tooltip tied to it while execution goes on.
            val execLifetimeDef = execLifetime.createNested()
            val ide = IdeBackend.getInstance(project)
            val result = AsyncPromise<PopupModel>()

            // The promise is cancelled only while pending, so a result that was already set stays
            // in place.
            execLifetime.onTermination {
                LOG.info("Popup menu execution lifetime was terminated")
                if (result.isPending) {
                    result.cancel()
                }
            }

            // The listener below terminates under this captured client id, not under whatever id
            // is current when a UI change fires.
            val clientId = ClientId.current
            UiContextManager.getInstance(project).anyChange.advise(execLifetimeDef.lifetime) {
                if (LOG.isTraceEnabled) {
                    LOG.trace("Terminating popup menu execution lifetime because of UI context changes")
                }
                ClientId.withExplicitClientId(clientId) {
                    interruptExecutionImmediately.terminate()
                }
            }

            // Dismissing the tooltip through its callback ends the whole execution, not only the
            // wait.
            InterruptibleBackendActionHost.getInstance(project).showLongExecutionTooltip(execLifetimeDef.lifetime, editor, RdClientDotnetBundle.message("hint.text.waiting.for.intention.actions")) {
                interruptExecutionImmediately.terminate()
            }


            // The callback returns false for null or canceled-marker models. It returns true once
            // a model has been acted on.
            request.executePopupInvocation(execLifetime, ide, editor, LOG) {
                handleMenuModel(it, project, interruptExecutionImmediately, execLifetimeDef, ide, execLifetime, result, editor)
            }

            return result
        }
        catch (e: Throwable) {
            LOG.error(e)
            // Setup failures are logged and reported as a rejected promise instead of being thrown
            // to the caller.
            return Promises.rejectedPromise(e)
        }
    }

    /**
     * Here executionLifetimeDef is the intersection from create, and waitLifetimeDef is its nested
     * child. The caller must be on the dispatch thread.
     */
    private fun handleMenuModel(model: IRdPopupMenuModel?,
                                project: Project,
                                executionLifetimeDef: LifetimeDefinition,
                                waitLifetimeDef: LifetimeDefinition,
                                backend: IdeBackend,
                                executionLifetime: Lifetime,
                                result: AsyncPromise<PopupModel>,
                                editor: Editor): Boolean {
        application.assertIsDispatchThread()

        if (model == null) return false
        when (model) {
            is CanceledPopupMenuMarker -> return false
        }

        if (!model.isCurrent(project)) {
            if (LOG.isTraceEnabled) {
                LOG.trace("Popup menu model is out-of-date")
            }

            // A stale model ends execution, and the onTermination handler in create then cancels
            // the pending promise.
            executionLifetimeDef.terminate(true)
            return true
        }

        waitLifetimeDef.terminate()

        if (LOG.isTraceEnabled) {
            LOG.trace("Received popup menu model: ${model.printToString()}")
        }

        // The frontend is synced with the backend only under the local client id. If the sync
        // fails, execution is interrupted.
        if (ClientId.isCurrentlyUnderLocalId) {
            if (!RiderBackendInteractionHelper.getInstance(project).syncFromBackend(executionLifetime)) {
                if (LOG.isTraceEnabled) {
                    LOG.trace("The action handshake is executing in the middle of another synchronous activity. Interrupt it.")
                }

                executionLifetimeDef.terminate(true)
                return true
            }
        }

        try {
            when (model) {
                is RdEmptyPopupMenuModel -> {
                    // The result is set before termination, so the promise is no longer pending
                    // when the cancel check runs.
                    result.setResult(null)
                    executionLifetimeDef.terminate(true)
                }

                is RdPopupMenuModel -> {
                    // The menu is built once isPrepared becomes true within the execution
                    // lifetime. The menu receives the execution definition and its lifetime.
                    model.isPrepared.whenTrue(executionLifetimeDef.lifetime) {
                        LOG.info("Backend bulb menu model is ready.")
                        val menu = ReSharperBulbMenu(project, editor, backend, executionLifetimeDef, model, executionLifetimeDef.lifetime)
                        result.setResult(menu)
                    }

                    // Pumps the protocol dispatcher queue on the execution lifetime, letting
                    // protocol messages such as the isPrepared change be processed.
                    backend.protocol.scheduler.asRdDispatcher.pumpProtocolQueue(executionLifetimeDef.lifetime)
                }

                else -> {
                    executionLifetimeDef.terminate(true)
                    LOG.error("Unexpected type: ${model.javaClass.typeName}")
                }
            }

            return true
        }
        catch (e: Throwable) {
            // Execution is terminated before rethrowing, so a pending promise gets cancelled
            // rather than left waiting.
            executionLifetimeDef.terminate(true)
            throw e
        }
    }

    override fun needsBackend(): Boolean = true

    class StateHolder: LifetimedService() {
        /**
         * The sequence is bound to the service lifetime, so its lifetimes end when the project
         * service is disposed.
         */
        val executionLifetimes = SequentialLifetimes(serviceLifetime)
    }
}
