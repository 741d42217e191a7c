// Stand-in for the host platform's lookup of an application-level client session by client id.
package com.intellij.openapi.client

import com.intellij.codeWithMe.ClientId
import com.intellij.openapi.application.Application

/** The session of [clientId]; throws when there is none. */
fun Application.session(clientId: ClientId): ClientAppSession =
  ClientSessionsManager.getAppSession(clientId) ?: error("No application session for $clientId")
