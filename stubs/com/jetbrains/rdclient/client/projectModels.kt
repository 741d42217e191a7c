// Stand-in for the host client's accessors of a project session's protocol model (its solution) and of a project's session.
package com.jetbrains.rdclient.client

import com.intellij.openapi.client.ClientProjectSession
import com.intellij.openapi.project.Project
import com.jetbrains.rd.ide.model.Solution

/** The solution model the project session was opened with. */
val ClientProjectSession.protocolModel: Solution
  get() = (this as? FrontendProjectSession)?.solution as? Solution ?: error("No solution model for $this")

@JvmName("protocolModelOf")
fun ClientProjectSession.getProtocolModel(): Solution = protocolModel

val Project.frontendProjectSession: ClientProjectSession get() = getFrontendProjectSession()

/** The application's sessions with backends. */
val com.intellij.openapi.application.Application.frontendSessions: List<com.intellij.openapi.client.ClientAppSession>
  get() = getFrontendSessions()
