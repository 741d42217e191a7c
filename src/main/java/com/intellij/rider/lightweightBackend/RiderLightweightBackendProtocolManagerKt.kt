/*
 * Extension properties that read the cross-links between original and lightweight client sessions
 * stored under the RiderLightweightBackendProtocolManager keys, and classify a session by which
 * link it carries.
 */
package com.intellij.rider.lightweightBackend

import com.intellij.openapi.client.ClientAppSession
import com.intellij.openapi.client.ClientProjectSession
import com.intellij.openapi.project.Project
import com.jetbrains.rdclient.client.getFrontendProjectSession

val ClientAppSession.lightweightAppSession get() = getUserData(RiderLightweightBackendProtocolManager.lightweightAppSessionKey)
val ClientAppSession.originalAppSession get() = getUserData(RiderLightweightBackendProtocolManager.originalAppSessionKey)
/**
 * Only the back link counts, and only while the feature is enabled: after the registry flag is
 * turned off this reports false even though the link remains.
 */
val ClientAppSession.isLightweightBackendAppSession get() = isLightweightBackendEnabled() && originalAppSession != null
/**
 * No enabled check here, so a session keeps reporting itself as original whenever its lightweight
 * link is set.
 */
val ClientAppSession.isOriginalBackendAppSession get() = lightweightAppSession != null

val ClientProjectSession.lightweightProjectSession get() = getUserData(RiderLightweightBackendProtocolManager.lightweightProjectSessionKey)
val ClientProjectSession.originalProjectSession get() = getUserData(RiderLightweightBackendProtocolManager.originalProjectSessionKey)
val ClientProjectSession.isLightweightBackendProjectSession get() = isLightweightBackendEnabled() && originalProjectSession != null
val ClientProjectSession.isOriginalBackendProjectSession get() = lightweightProjectSession != null

/**
 * Null when the project's frontend session has no lightweight link.
 */
val Project.lightweightClientProjectSession get() = getFrontendProjectSession().lightweightProjectSession
