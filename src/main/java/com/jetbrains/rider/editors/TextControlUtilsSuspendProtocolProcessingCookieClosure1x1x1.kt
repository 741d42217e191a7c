package com.jetbrains.rider.editors

import com.intellij.openapi.client.ClientAppSession
import com.jetbrains.rd.platform.protocol.asRdDispatcher
import com.jetbrains.rd.util.lifetime.LifetimeDefinition
import com.jetbrains.rdclient.client.protocol
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.awaitCancellation

/**
 * With the patch engine, changes reach the session's protocol from background threads too: while
 * the suppression cookie lives (the coroutine is cancelled when its lifetime ends), those threads
 * are let through and pumping stays held back.
 */
class TextControlUtilsSuspendProtocolProcessingCookieClosure1x1x1(
  private val session: ClientAppSession
) : suspend (CoroutineScope) -> Unit {
  override suspend fun invoke(scope: CoroutineScope) {
    val definition = LifetimeDefinition()
    try {
      session.protocol.scheduler.asRdDispatcher.allowAllBackgroundThreadsAndSuppressPumping(definition)
      awaitCancellation()
    }
    finally {
      definition.terminate()
    }
  }
}
