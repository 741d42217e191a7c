package com.jetbrains.rider.protocol

import com.intellij.openapi.client.ClientAppSession
import com.intellij.openapi.client.ClientProjectSession
import com.intellij.openapi.client.ClientType
import com.intellij.openapi.diagnostic.fileLogger
import com.intellij.openapi.util.Key
import com.jetbrains.rd.framework.IWire
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.lifetime.isAlive
import com.jetbrains.rd.util.lifetime.isNotAlive
import com.jetbrains.rd.util.reactive.IPropertyView
import com.jetbrains.rd.util.reactive.Property
import com.jetbrains.rd.util.reactive.ViewableSet
import kotlinx.coroutines.flow.StateFlow

private val riderBackendProtocolPrefix: String = "RiderBackend"

/**
 * Logs a failed assertion instead of throwing when the wire is not a DelayedServerWire.
 */
internal fun IWire.assertDelayedWire() {
  val logger = fileLogger()
  logger.assertTrue(this is DelayedServerWire, "Must be used: ${DelayedServerWire::class.qualifiedName}")
}

val ClientAppSession.projectSessionOrNull: ClientProjectSession?
  get() {
    assertFrontendSession(this)
    // Returns null when there are zero project sessions or more than one.
    return projectSessions.singleOrNull()
  }

val ClientAppSession.projectSessionFlow: StateFlow<ClientProjectSession?>
  get() {
    assertFrontendSession(this)
    return ProjectSessionFlowHolder.getInstance(this).flow
  }

private fun assertFrontendSession(appSession: ClientAppSession) {
  assert(appSession.type == ClientType.FRONTEND) { "Must be used only for frontend sessions" }
}

val BackendPidKey: Key<Long> = Key("backend.process.pid.key")

/**
 * The returned property holds null when no host in the set has a live lifetime.
 */
internal fun ViewableSet<IProtocolHostWithBackend>.firstAliveProtocolHostProperty(lifetime: Lifetime): IPropertyView<IProtocolHostWithBackend?> {
  val property = Property<IProtocolHostWithBackend?>(null)

  view(lifetime) { _: Lifetime, protocolHost: IProtocolHostWithBackend ->
    // Re-pick the first alive host whenever the current one is missing or terminated
    fun updateFirstAliveHost() {
      val value = property.value
      // A live current host is kept even if an earlier alive host appears, so the choice changes
      // only when the current one ends.
      if (value == null || value.lifetime.isNotAlive) {
        property.set(firstOrNull { it.lifetime.isAlive })
      }
    }

    // The same update runs when a host is added and when its lifetime terminates.
    protocolHost.lifetime.bracketOrThrow({ updateFirstAliveHost() }, { updateFirstAliveHost() })
  }

  return property
}
