/*
 * Holds, per client app session, the project session as a state flow. The first set wins until the
 * value is cleared, and reads of value fall back to the app session's own project session when
 * none is stored.
 */
package com.jetbrains.rider.protocol

import com.intellij.openapi.client.ClientAppSession
import com.intellij.openapi.client.ClientProjectSession
import com.intellij.openapi.components.service
import com.intellij.openapi.components.serviceAsync
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

internal class ProjectSessionFlowHolder(val session: ClientAppSession) {
  private val projectSessionFlowInternal = MutableStateFlow<ClientProjectSession?>(null)
  /**
   * Collectors see the stored value, including null, while only value applies the fallback.
   */
  val flow = object : StateFlow<ClientProjectSession?> by projectSessionFlowInternal {
    override val value: ClientProjectSession?
      get() = projectSessionFlowInternal.value ?: session.projectSessionOrNull
  }

  fun setProjectSessionIfNotYet(projectSession: ClientProjectSession) {
    // Ignored when a session is already stored.
    projectSessionFlowInternal.compareAndSet(null, projectSession)
  }

  fun clearProjectSession() {
    projectSessionFlowInternal.value = null
  }

  companion object {
    suspend fun getInstanceSuspending(session: ClientAppSession): ProjectSessionFlowHolder =
      session.serviceAsync<ProjectSessionFlowHolder>()

    fun getInstance(session: ClientAppSession): ProjectSessionFlowHolder =
      session.service<ProjectSessionFlowHolder>()
  }
}
