// Stand-in for the host client's patch-engine host of a client session: the engine recording the session's changes.
package com.jetbrains.rdclient.patches

import com.intellij.openapi.client.ClientAppSession
import com.jetbrains.rd.ide.requests.PatchEngine
import com.jetbrains.rd.ide.requests.RdPatchEngine

class FrontendPatchEngineHost(val session: ClientAppSession) {
  val engine: PatchEngine = PatchEngine()

  companion object {
    @JvmStatic
    fun getInstance(session: ClientAppSession): FrontendPatchEngineHost =
      session.getService(FrontendPatchEngineHost::class.java) ?: error("No patch engine host for $session")
  }
}

/** The patch engine recording the session's changes. */
val ClientAppSession.engine: RdPatchEngine get() = FrontendPatchEngineHost.getInstance(this).engine
