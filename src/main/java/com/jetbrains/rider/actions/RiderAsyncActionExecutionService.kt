/*
 * Runs an action's main block and then a follow-up callback once the action's asynchronous work
 * has finished, using one of two mechanisms. With the patch engine enabled, it watches the
 * frontend async-request bus and collects the requests for the given action id that are submitted
 * while the main block runs. It then schedules the callback on the EDT when all of those requests
 * complete or a problem is reported. Otherwise it installs a temporary UI-context change signal
 * that ignores caret and selection, hands both blocks to RiderActionPresentationUpdateHost, and
 * tears the signal down afterwards. Both paths assert that they run on the EDT.
 */
package com.jetbrains.rider.actions

import com.intellij.codeInsight.actions.AsyncActionExecutionService
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.project.Project
import com.intellij.openapi.rd.util.getLifetime
import com.intellij.util.application
import com.intellij.util.concurrency.ThreadingAssertions
import com.jetbrains.ide.model.uicontext.ContextKey
import com.jetbrains.rd.ide.model.RdResponse
import com.jetbrains.rd.platform.util.subscribe
import com.jetbrains.rdclient.client.getFrontendProjectSession
import com.jetbrains.rdclient.patches.isPatchEngineEnabled
import com.jetbrains.rdclient.requests.FrontendAsyncRequest
import com.jetbrains.rdclient.requests.FrontendAsyncRequestListener
import com.jetbrains.rdclient.services.uiContext.UiContextManager
import com.intellij.openapi.client.ClientAppSession
import com.jetbrains.rdclient.actions.cwm.FrontendCallActionRequest
import com.jetbrains.rdclient.editorActions.cwm.FrontendCallEditorActionRequest
import com.jetbrains.rdclient.editorActions.cwm.PhantomCallEditorActionRequest

class RiderAsyncActionExecutionService(private val project: Project) : AsyncActionExecutionService() {

  // Code in this method closely relied on UiContextManager event lifetime
  override fun withExecutionAfterAction(actionId: String,
                                        mainActionCallBlock: () -> Unit,
                                        onAfterAsyncActionExecute: () -> Unit) {
    if (isPatchEngineEnabled()) {
      handlePatchEngine(actionId, mainActionCallBlock, onAfterAsyncActionExecute)
    }
    else {
      val uiContextManager = UiContextManager.getInstance(project)
      // Caret and selection keys are dropped, so only changes to the remaining context keys feed
      // the signal.
      val ignoringSignals = listOf(ContextKey.Caret, ContextKey.Selection)
      ThreadingAssertions.assertEventDispatchThread()
      val keysForSignal = uiContextManager.keysForSignal
      val signalKeys = keysForSignal.filter { it !in ignoringSignals }

      // This nested lifetime bounds the signal created below, and ending it also runs the
      // termination closure registered on it.
      val uiContextLifetimeDefinition = uiContextManager.componentLifetime.createNested()
      uiContextLifetimeDefinition.onTermination(
        RiderAsyncActionExecutionServiceWithExecutionAfterActionInlinedIgnoringContextChangeClosure(uiContextManager))
      uiContextManager.anyChangeExceptIgnoring =
        uiContextManager.createDisjunctionSignal(uiContextLifetimeDefinition, signalKeys)

      RiderActionPresentationUpdateHost.getInstance(project).withAfterExecutionAfterSpecificAction(actionId,
                                                                                                   mainActionCallBlock,
                                                                                                   onAfterAsyncActionExecute)
      // Ending the lifetime straight after the delegate call means anyChangeExceptIgnoring is live
      // only while that call runs.
      uiContextLifetimeDefinition.terminate(true)
    }
  }

  private fun handlePatchEngine(actionId: String,
                                mainActionCallBlock: () -> Unit,
                                onAfterAsyncActionExecute: () -> Unit) {
    val sessionLifetime = getFrontendProjectSession(project).getLifetime()

    // This lifetime is nested under the session lifetime, so it also ends if the session ends. Its
    // termination is what triggers the follow-up callback.
    val patchLifetime = sessionLifetime.createNested()
    // set when the main action block has thrown
    var terminated = false
    patchLifetime.onTermination {
      // skip the callback if the main action block has thrown
      if (terminated) return@onTermination
      // Termination can happen inside listener callbacks, so invokeLater runs the callback later
      // on the EDT rather than inside them.
      application.invokeLater { onAfterAsyncActionExecute() }
    }
    ThreadingAssertions.assertEventDispatchThread()

    var canSubmitRequest = false
    val requests = mutableListOf<FrontendAsyncRequest>()

    // The subscription is bound to patchLifetime, so it stops once that lifetime terminates.
    application.messageBus.subscribe(patchLifetime, FrontendAsyncRequestListener.TOPIC,
                                     object : FrontendAsyncRequestListener {
                                       override fun requestSubmitted(session: ClientAppSession, request: FrontendAsyncRequest) {
                                         // ignore requests submitted outside of the main action block
                                         if (!canSubmitRequest) return

                                         // get the action id from a concrete request
                                         val tempActionId = when (request) {
                                           is FrontendCallActionRequest -> request.frontendActionId
                                           is FrontendCallEditorActionRequest -> request.frontendActionId
                                           is PhantomCallEditorActionRequest -> request.frontendActionId
                                           else -> null
                                         }

                                         // check whether the request belongs to the executed action
                                         if (actionId == tempActionId) requests.add(request)
                                       }

                                       override fun requestCompleted(session: ClientAppSession, request: FrontendAsyncRequest, response: RdResponse) {
                                         // The lifetime ends only when the last tracked request
                                         // completes. Completions of untracked requests change
                                         // nothing, because remove returns false for them.
                                         if (requests.remove(request) && requests.isEmpty()) patchLifetime.terminate()
                                       }

                                       override fun problemOccurred(session: ClientAppSession, throwable: Throwable) {
                                         // Any reported problem ends tracking early, and because
                                         // terminated is still false, the callback still runs.
                                         patchLifetime.terminate()
                                       }
                                     })

    // collect matching requests only while the main action block runs;
    // if any request was submitted then wait until it completes successfully or with error
    canSubmitRequest = true
    try {
      mainActionCallBlock()
    }
    catch (e: Throwable) {
      // This is set before terminate so that the termination handler skips the callback.
      terminated = true
      Logger.getInstance(RiderAsyncActionExecutionService::class.java).error(
        "Provided call action block has thrown am exception with the following message: ${e.message}. " +
        "Canceling async after action executed block and rethrowing exception")
      patchLifetime.terminate()
      throw e
    }
    canSubmitRequest = false

    // With no matching requests, the lifetime ends at once and the callback is scheduled right
    // away. Otherwise it waits for requestCompleted or problemOccurred.
    if (requests.isEmpty()) patchLifetime.terminate()
  }
}
