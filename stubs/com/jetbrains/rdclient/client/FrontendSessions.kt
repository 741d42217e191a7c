// Stand-in for the front-end client layer's sessions: an application session per backend protocol, and the
// project sessions under it; an application session logs the exceptions its backend reports.
package com.jetbrains.rdclient.client

import com.intellij.codeWithMe.ClientId
import com.intellij.openapi.application.impl.ApplicationImpl
import com.intellij.openapi.client.ClientAppSession
import com.intellij.openapi.client.ClientAppSessionImpl
import com.intellij.openapi.client.ClientKind
import com.intellij.openapi.client.ClientProjectSession
import com.intellij.openapi.client.ClientProjectSessionImpl
import com.intellij.openapi.client.ClientProjectSessionsManager
import com.intellij.openapi.client.ClientType
import com.intellij.openapi.project.Project
import com.intellij.openapi.project.ProjectManager
import com.jetbrains.rd.framework.IProtocol
import com.intellij.openapi.diagnostic.Logger
import com.jetbrains.ide.model.loggers.loggerModel
import com.jetbrains.rd.platform.diagnostics.BackendException
import com.jetbrains.rdclient.protocol.DefaultFrontendProtocolExceptionLogger

/** The session of a front end talking to one backend over [protocol]. */
class FrontendAppSession(clientId: ClientId, application: ApplicationImpl, val protocol: IProtocol) :
  ClientAppSessionImpl(clientId, ClientType.FRONTEND, application)

class FrontendProjectSession(appSession: FrontendAppSession, project: Project, val solution: Any?) :
  ClientProjectSessionImpl(appSession.clientId, ClientType.FRONTEND, project, appSession)

fun createAppSession(clientId: ClientId, application: ApplicationImpl, protocol: IProtocol): ClientAppSessionImpl =
  FrontendAppSession(clientId, application, protocol).also { session ->
    // an exception the backend logs is logged here as an error by the session's protocol exception logger
    protocol.loggerModel.backendException.advise(protocol.lifetime) { text ->
      (session.getService(DefaultFrontendProtocolExceptionLogger::class.java) ?: DefaultFrontendProtocolExceptionLogger())
        .logException(Logger.getInstance("#com.jetbrains.rdclient.protocol"), "Backend exception", BackendException(text))
    }
  }

fun createProjectSession(appSession: ClientAppSession, project: Project, solution: Any?): ClientProjectSession =
  FrontendProjectSession(appSession as FrontendAppSession, project, solution).apply { registerComponents() }

fun createDefaultProjectSession(appSession: ClientAppSession): ClientProjectSession =
  createProjectSession(appSession, ProjectManager.getInstance().defaultProject, null)

val ClientAppSession.protocol: IProtocol get() = (this as FrontendAppSession).protocol

@JvmName("protocolOfAppSession")
fun ClientAppSession.getProtocol(): IProtocol = protocol

val ClientProjectSession.protocol: IProtocol get() = appSession.protocol

@JvmName("protocolOfProjectSession")
fun ClientProjectSession.getProtocol(): IProtocol = protocol

/** The project's front-end session (the one of the backend that serves it). */
fun Project.getFrontendProjectSession(): ClientProjectSession =
  ClientProjectSessionsManager.getInstance(this).getSessions(ClientKind.FRONTEND).firstOrNull()
  ?: error("No front-end session for $this")

/** The application's sessions with backends. */
fun com.intellij.openapi.application.Application.getFrontendSessions(): List<ClientAppSession> =
  com.intellij.openapi.client.ClientSessionsManager.getAppSessions(ClientKind.FRONTEND)

@JvmName("frontendSessionsOf")
fun getFrontendSessions(application: com.intellij.openapi.application.Application): List<ClientAppSession> = application.getFrontendSessions()

/** The project's front-end session, called as a plain function. */
@JvmName("frontendProjectSessionOf")
fun getFrontendProjectSession(project: Project): ClientProjectSession = project.getFrontendProjectSession()
