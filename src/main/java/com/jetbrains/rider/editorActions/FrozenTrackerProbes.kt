package com.jetbrains.rider.editorActions

import com.intellij.openapi.client.ClientAppSession
import com.jetbrains.rd.util.lifetime.LifetimeDefinition
import com.jetbrains.rd.util.reactive.IOptProperty
import com.jetbrains.rdclient.client.protocol
import com.jetbrains.rider.model.rdShellModel
import kotlinx.coroutines.CompletableDeferred

/** One round trip to the backend: returns once it has answered the latency call. */
internal suspend fun ClientAppSession.frozenValueJob() {
  protocol.rdShellModel.syncImpulseToCheckLatency.startSuspending(Unit)
}

/** Waits until the property is true; the value is advised on the thread the caller runs on. */
internal suspend fun IOptProperty<Boolean>.awaitInitialized() {
  val done = CompletableDeferred<Unit>()
  val lifetime = LifetimeDefinition()
  try {
    advise(lifetime) { if (it) done.complete(Unit) }
    done.await()
  }
  finally {
    lifetime.terminate()
  }
}
