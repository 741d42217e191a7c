// Stand-in for the host platform's registry of client sessions, at application and project level.
package com.intellij.openapi.client

import com.intellij.codeWithMe.ClientId
import com.intellij.openapi.Disposable
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.project.ProjectManager
import com.intellij.openapi.util.Disposer
import kotlinx.coroutines.CoroutineScope
import java.util.concurrent.CopyOnWriteArrayList

open class ClientSessionsManager {
  private val sessions = CopyOnWriteArrayList<ClientAppSession>()

  fun registerSession(disposable: Disposable, session: ClientAppSession) {
    sessions.add(session)
    Disposer.register(disposable) {
      sessions.remove(session)
      Disposer.dispose(session)
    }
  }

  fun getSessions(kind: ClientKind): List<ClientAppSession> = sessions.filter { kind.matches(it.type) }

  companion object {
    @JvmStatic
    fun getInstance(): ClientSessionsManager = ApplicationManager.getApplication().getService(ClientSessionsManager::class.java)

    @JvmStatic
    fun getAppSessions(kind: ClientKind): List<ClientAppSession> = getInstance().getSessions(kind)

    /** The session of [clientId]; the local client's id names the local session (this host's only one is the front end's). */
    @JvmStatic
    fun getAppSession(clientId: ClientId): ClientAppSession? = getInstance().sessions.let { all ->
      all.firstOrNull { it.clientId == clientId } ?: all.firstOrNull { clientId == ClientId.localId && it.isLocal }
    }

    @JvmStatic
    fun getProjectSessions(kind: ClientKind): List<ClientProjectSession> =
      ProjectManager.getInstance().openProjects.flatMap { getProjectSessions(it, kind) }

    @JvmStatic
    fun getProjectSessions(project: Project, kind: ClientKind): List<ClientProjectSession> =
      ClientProjectSessionsManager.getInstance(project).getSessions(kind)

    @JvmStatic
    fun getProjectSession(project: Project, clientId: ClientId): ClientProjectSession? =
      ClientProjectSessionsManager.getInstance(project).getSessions(ClientKind.ALL).firstOrNull { it.clientId == clientId }
  }
}

/** The project's client sessions; the host asks it to register the local one when the project opens. */
open class ClientProjectSessionsManager(val project: Project, val scope: CoroutineScope) {
  private val sessions = CopyOnWriteArrayList<ClientProjectSession>()

  /**
   * This does nothing in this stub, so a project has no local session unless one is registered
   * through registerSession. The platform creates and registers that session itself.
   */
  open fun registerLocalSession(project: Project) {}

  fun registerSession(disposable: Disposable, session: ClientProjectSession) {
    sessions.add(session)
    Disposer.register(disposable) {
      sessions.remove(session)
      Disposer.dispose(session)
    }
  }

  fun registerSession(project: Project, session: ClientProjectSession) = registerSession(project as Disposable, session)

  fun getSessions(kind: ClientKind): List<ClientProjectSession> = sessions.filter { kind.matches(it.type) }

  companion object {
    @JvmStatic
    fun getInstance(project: Project): ClientProjectSessionsManager = project.getService(ClientProjectSessionsManager::class.java)
  }
}
