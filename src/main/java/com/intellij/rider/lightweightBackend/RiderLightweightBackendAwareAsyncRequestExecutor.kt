/*
 * Chooses once, on first use, which request executor a client session gets: the base
 * implementation when the lightweight backend is off, otherwise the older lightweight-aware
 * executor bound to the same session.
 */
package com.intellij.rider.lightweightBackend

import com.intellij.openapi.client.ClientAppSession
import com.jetbrains.rdclient.patches.isPatchEngineNewAsyncRequestExecutorEnabled
import com.jetbrains.rdclient.requests.FrontendAsyncRequestExecutor
import com.jetbrains.rdclient.requests.FrontendAsyncRequestExecutorImpl
import kotlinx.coroutines.CoroutineScope

/**
 * Async request executor that uses the lightweight backend implementation when the lightweight backend is enabled.
 */
class RiderLightweightBackendAwareAsyncRequestExecutor(session: ClientAppSession, scope: CoroutineScope) : FrontendAsyncRequestExecutor(session, scope)  {
    override val impl: FrontendAsyncRequestExecutorImpl by lazy {

    val originalSession = session
    // This check comes before the lightweight flag, so it throws even when the lightweight backend
    // is disabled.
    if(isPatchEngineNewAsyncRequestExecutorEnabled) {
      throw NotImplementedError("Rider lightweight implementation for FrontendAsyncRequestExecutorNew isn't implemented yet.")
    }

    if(isLightweightBackendEnabled().not()) {
      return@lazy super.impl
    }

    RiderLightweightBackendAwareAsyncRequestExecutorOld(originalSession)
  }
}
