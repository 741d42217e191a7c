/*
 * When a project session is registered and the lightweight backend is enabled, creates a second
 * project session on the lightweight protocol host's session for the same project and solution,
 * then links the two through user data so that each session points to the other.
 */
package com.intellij.rider.lightweightBackend

import com.intellij.openapi.client.ClientProjectSession
import com.intellij.openapi.project.impl.ProjectImpl
import com.jetbrains.rd.ide.model.Solution
import com.jetbrains.rdclient.client.createProjectSession
import com.jetbrains.rider.protocol.ProtocolHostWithBackend
import com.jetbrains.rider.protocol.RiderProjectSessionRegistrationHandler

class RiderLightweightBackendProjectSessionRegistrationHandler : RiderProjectSessionRegistrationHandler() {
  override fun handleRegisteredSession(project: ProjectImpl, solution: Solution, projectSession: ClientProjectSession) {
    // When this check is false, no lightweight session is created and neither key is set on either
    // session.
    if (!isLightweightBackendEnabled()) return
    val lightweightProtocolHost = project.lightweightProtocolHost
    // The host must be a ProtocolHostWithBackend; any other type makes this cast throw
    // ClassCastException before any user data is stored.
    val lightweightProjectSession = createProjectSession((lightweightProtocolHost as ProtocolHostWithBackend).session, project, solution)
    // Both directions are stored, so code holding either session can reach its counterpart.
    projectSession.putUserData(RiderLightweightBackendProtocolManager.lightweightProjectSessionKey, lightweightProjectSession)
    lightweightProjectSession.putUserData(RiderLightweightBackendProtocolManager.originalProjectSessionKey, projectSession)
  }
}
