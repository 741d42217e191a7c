/*
 * Routes frontend async requests differently for two kinds of client session. For a lightweight
 * backend session it restricts traffic: patches from the backend that carry changes are logged and
 * dropped, only apply-patch and phantom editor requests are submitted, and the speculative
 * comparison and modality checks use lightweight-specific code. For other sessions, backend
 * result, retry and failure handling run inside recordChangesDifference on the linked lightweight
 * session. Whatever that session's patch engine accumulates during the inherited handler becomes a
 * patch, which is resubmitted through the lightweight session's own executor.
 */
package com.intellij.rider.lightweightBackend

import com.intellij.openapi.client.ClientAppSession
import com.intellij.openapi.components.service
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.diagnostic.getOrLogException
import com.intellij.openapi.diagnostic.logger
import com.intellij.openapi.diagnostic.thisLogger
import com.intellij.rider.lightweightBackend.RiderLightweightBackendExecutor.PhantomTypeKeyRequest
import com.intellij.util.application
import com.jetbrains.rd.ide.model.RdFailureResponse
import com.jetbrains.rd.ide.model.RdPatch
import com.jetbrains.rd.ide.model.RdRetryResponse
import com.jetbrains.rd.ide.model.RdSuccessResponse
import com.jetbrains.rd.ide.requests.PatchEngine
import com.jetbrains.rd.ide.requests.SpeculativelyEqualsResult
import com.jetbrains.rdclient.editorActions.cwm.PhantomCallEditorActionRequest
import com.jetbrains.rdclient.patches.FrontendPatchEngineHost
import com.jetbrains.rdclient.requests.FrontendApplyPatchRequest
import com.jetbrains.rdclient.requests.FrontendAsyncRequest
import com.jetbrains.rdclient.requests.FrontendAsyncRequestExecutorOld
import com.jetbrains.rdclient.requests.FrontendAsyncRequestWithImmediateResult
import com.jetbrains.rdclient.requests.FrontendRebaseSession
import java.lang.invoke.MethodHandles

class RiderLightweightBackendAwareAsyncRequestExecutorOld(session: ClientAppSession) :
  FrontendAsyncRequestExecutorOld(session) {
  companion object {
    private val LOG = logger<RiderLightweightBackendAwareAsyncRequestExecutorOld>()
  }

  /**
   * Under a lightweight session the decision comes from the application-level
   * RiderLightweightBackendPermittedModalitiesImpl service instead of the inherited rule.
   */
  override fun allowPumpProtocolUnderCurrentModality() {
    return if (session.isLightweightBackendAppSession) {
      application.service<RiderLightweightBackendPermittedModalitiesImpl>().allowPumpProtocolUnderCurrentModality()
    } else super.allowPumpProtocolUnderCurrentModality()
  }

  override suspend fun backendChanged(patch: RdPatch) {
    // Only changes and the two item-version lists are checked here, so a patch carrying only
    // features still reaches the base implementation.
    if (session.isLightweightBackendAppSession &&
      (patch.changes.isNotEmpty() || patch.expectedItemVersions.isNotEmpty() || patch.updatedItemVersions.isNotEmpty())
    ) {
      LOG.error("Lightweight backend isn't supposed to initiate changes")
      return
    }
    super.backendChanged(patch)
  }

  override fun submitRequest(request: FrontendAsyncRequest) {
    // Any other request type sent to a lightweight session is cancelled through its status and
    // never reaches the base executor.
    if (session.isLightweightBackendAppSession && 
      request !is FrontendApplyPatchRequest && 
      request !is PhantomCallEditorActionRequest && 
      request !is PhantomTypeKeyRequest) {
      LOG.error("Unexpected request type: ${request::class.java.name} to lightweight backend")
      request.status.cancel()
      return
    }

    super.submitRequest(request)
  }

  override fun speculativelyEquals(
    speculatedPatch: RdPatch,
    backendPatch: RdPatch?,
    request: FrontendAsyncRequestWithImmediateResult,
    isBatchMode: Boolean
  ): SpeculativelyEqualsResult {
    // Lightweight sessions skip the base comparison and call the package-level
    // speculativelyEquals, passing the inverted batch flag as its third argument.
    return if (!session.isLightweightBackendAppSession) super.speculativelyEquals(
      speculatedPatch,
      backendPatch,
      request,
      isBatchMode
    ) else com.jetbrains.rd.ide.requests.speculativelyEquals(speculatedPatch, backendPatch, !isBatchMode)
  }

  override fun handleBackendResult(
    request: FrontendAsyncRequest,
    response: RdSuccessResponse,
    rebaseSession: FrontendRebaseSession,
    delta: Long,
    isBatchMode: Boolean
  ): Int {
    // Here the lightweight session itself takes the plain path, while a full session wraps the
    // base call in recordChangesDifference on its linked lightweight session; the !! throws if no
    // such session is linked.
    return if (session.isLightweightBackendAppSession) super.handleBackendResult(
      request,
      response,
      rebaseSession,
      delta,
      isBatchMode
    ) else {
      val lightweightAppSession = session.lightweightAppSession!!
      // The block's return value is captured here. If the block throws, recordChangesDifference
      // only logs the exception, result stays null, and result!! then throws.
      var result: Int? = null
      // Inside the lambda, request still names the method parameter, because the new local only
      // shadows it after this statement.
      val request = lightweightAppSession.recordChangesDifference {
        result = super.handleBackendResult(request, response, rebaseSession, delta, isBatchMode)
      }
      // A null return means nothing was recorded in the lightweight session, so nothing is
      // forwarded.
      if (request != null) {
        sendNonMatchedChanges(lightweightAppSession, request)
      }
      result!!
    }
  }

  override fun handleRetry(request: FrontendAsyncRequest, response: RdRetryResponse) {
    if (session.isLightweightBackendAppSession) {
      super.handleRetry(request, response)
    } else {
      val lightweightAppSession = session.lightweightAppSession!!
      val request = lightweightAppSession.recordChangesDifference {
        super.handleRetry(request, response)
      }
      if (request != null) {
        sendNonMatchedChanges(lightweightAppSession, request)
      }
    }
  }

  private fun sendNonMatchedChanges(
    lightweightAppSession: ClientAppSession,
    nonMatchedChangesRequest: FrontendApplyPatchRequest
  ) {
    LOG.debug("Sending not matched changes to lightweight backend...")
    // Submission goes through the executor registered for the lightweight session rather than
    // through this instance.
    FrontendAsyncRequestExecutorOld.getInstance(lightweightAppSession).submitRequest(nonMatchedChangesRequest)
  }

  override fun handleFailure(
    response: RdFailureResponse,
    request: FrontendAsyncRequest,
    rebaseSession: FrontendRebaseSession,
    delta: Long
  ) {
    if (session.isLightweightBackendAppSession) {
      super.handleFailure(response, request, rebaseSession, delta)
    } else {
      val lightweightAppSession = session.lightweightAppSession!!
      val request = lightweightAppSession.recordChangesDifference {
        super.handleFailure(response, request, rebaseSession, delta)
      }

      if (request != null) {
        sendNonMatchedChanges(lightweightAppSession, request)
      }
    }
  }

  /**
   * The receiver must be a lightweight session, but this is checked only when assertions are
   * enabled. Block runs with the accumulating session's changeScope as receiver, and whatever
   * accumulates is built into a patch; the result is null if that patch is empty.
   */
  private fun ClientAppSession.recordChangesDifference(block: () -> Unit): FrontendApplyPatchRequest? {
    assert(isLightweightBackendAppSession) {
      "!lightweightAppSession.isLightweightBackendAppSession"
    }

    val patchEngine: PatchEngine = FrontendPatchEngineHost.getInstance(this).engine
    val purpose = "Recording changes difference between lightweight and full backends"
    patchEngine.softAssertThereIsNoActivePatch("recordChanges must no be called under another patch, because it leads to recording and " +
      " sending the same patch multiple times")
    // Sampled so that the cleanup below force-closes only sessions this call left open, not ones
    // that were already open before it.
    val hadActivePatch = patchEngine.hasActivePatch
    var patch: RdPatch
    try {
      // use closes the accumulating session even if building fails, and the patch is built and
      // cleared before that close.
      patch = patchEngine.openAccumulatingSession(false, purpose).use {
        val logger = Logger.getInstance(MethodHandles.lookup().lookupClass())
        // failures of the block are logged, the accumulated patch is built anyway
        runCatching {
          with(it.session.changeScope) {
            block()
          }
        }.getOrLogException(logger)
        it.session.buildPatchAndClear()
      }
    }
    finally {
      if (!hadActivePatch && patchEngine.hasActivePatch) {
        patchEngine.thisLogger().error("There are unclosed accumulating sessions after recordChanges. Close them forcibly")
        // Loops until every leftover session is closed, since several may remain stacked.
        while (patchEngine.hasActivePatch) {
          patchEngine.closeCurrentSession("Wrong dispose ordering: $purpose")
        }
      }
    }
    if (patch.isEmptyPatch()) {
      return null
    }

    return FrontendApplyPatchRequest(patch, this@recordChangesDifference, null)
  }

  /**
   * Unlike the check in backendChanged, features count here, so a patch carrying only features is
   * still forwarded.
   */
  private fun RdPatch.isEmptyPatch() =
    changes.isEmpty() && features.isEmpty() && expectedItemVersions.isEmpty() && updatedItemVersions.isEmpty()
}
