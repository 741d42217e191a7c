/*
 * Creates the protocol-side Solution for a project and ties its initialization window to a nested
 * lifetime. The per-project Service runs on construction, picks an open strategy and hands off to
 * the application-level service. That service finds or creates the project's protocol host,
 * registers the Solution on its SolutionHost and records it under project user-data keys. Protocol
 * listeners may run on background threads until finishInitialization terminates that lifetime,
 * after which messages go to the frontend session; project disposal removes the solution and
 * releases the host.
 */
package com.jetbrains.rider.projectView

import com.intellij.openapi.client.ClientKind
import com.intellij.openapi.client.ClientProjectSession
import com.intellij.openapi.client.ClientSessionsManager
import com.intellij.openapi.components.service
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.project.Project
import com.intellij.openapi.project.impl.ProjectImpl
import com.intellij.openapi.rd.defineNestedLifetime
import com.intellij.openapi.util.Key
import com.intellij.util.application
import com.jetbrains.rd.ide.model.RdSolutionOpenStrategy
import com.jetbrains.rd.ide.model.Solution
import com.jetbrains.rd.platform.getOrCreateRdProjectId
import com.jetbrains.rd.platform.protocol.IRdDispatcher
import com.jetbrains.rd.platform.rdEarlyProjectDir
import com.jetbrains.rd.platform.util.lifetime
import com.jetbrains.rd.util.lifetime.LifetimeDefinition
import com.jetbrains.rider.protocol.IProtocolHost
import com.jetbrains.rider.protocol.IProtocolHostWithBackend
import com.jetbrains.rider.protocol.ProtocolKeys
import com.jetbrains.rider.protocol.ProtocolManager
import com.jetbrains.rider.protocol.components.SolutionHost
import com.jetbrains.rider.protocol.protocolManager

open class SolutionInitializerService {
  companion object {
    /**
     * Marker stored on the project: a SolutionKey with a null solution means no solution exists
     * for it, and any non-null marker stops initSolutionIfNeeded from running again.
     */
    val solutionKey = Key<SolutionKey>("SolutionKey")
    private val logger = Logger.getInstance(SolutionInitializerService::class.java)

    /**
     * Holds the initialization lifetime so finishInitialization can find and terminate it later.
     */
    private val solutionInitializationLifetimeKey = Key<LifetimeDefinition>("SolutionInitializationLifetimeKey")

    private fun deliverProtocolMessages(project: Project, service: SolutionInitializerService, backend: IProtocolHostWithBackend) {
        // singleOrNull yields null for zero or for several frontend sessions, so messages are
        // delivered only when exactly one exists.
        val clientSession = ClientSessionsManager.getProjectSessions(project, ClientKind.FRONTEND).singleOrNull() ?: return

        val (solution, projectSession) = service.getSolutionAndProjectSession(backend, clientSession, project)
        backend.protocolExtListenerManager.startDeliveringMessages(projectSession, solution)
    }

    /**
     * Runs when the project lifetime ends: the solution is detached from its host first, then the
     * host goes through the overridable release hook.
     */
    private fun removeSolutionAndRelease(solutionHost: SolutionHost, solution: Solution, service: SolutionInitializerService, backend: IProtocolHostWithBackend) {
      solutionHost.remove(solution)
      service.releaseProtocolHost(backend)
    }
  }

  data class SolutionKey(val solution: Solution?)


  open class Service(project: Project) {
    init {
      initSolutionIfNeeded(project)
    }

    protected open fun initSolutionIfNeeded(project: Project) {
      // The default project never gets a solution, and an existing marker means initialization
      // already ran or was skipped.
      if (project.isDefault) return
      if (project.getUserData(solutionKey) != null) return

      val strategy = SolutionOpenStrategyProvider.instance.getOpenStrategy(project)
      // Without a strategy, the null marker is stored so later constructions return early.
      if (strategy == null) {
        project.putUserData(solutionKey, SolutionKey(null))
        return
      }

      // Publishes the project path as a string before the solution exists, for readers of
      // rdEarlyProjectDir.
      val pathFile = project.getUserData(ProjectImpl.PROJECT_PATH)
      if (pathFile != null) {
        project.putUserData(rdEarlyProjectDir, pathFile.toString())
      }
      application.service<SolutionInitializerService>().initSolution(project, strategy)
    }
  }

  /**
   * Terminating the stored lifetime ends the background-thread window and fires its onTermination
   * handler, which starts message delivery; does nothing if no lifetime was stored.
   */
  open fun finishInitialization(project: Project) {
    logger.info("Finish initialization")
    project.getUserData(solutionInitializationLifetimeKey)?.terminate()
  }

  open fun initSolution(project: Project, strategy: RdSolutionOpenStrategy) {
    initSolution(project, strategy, application.protocolManager,
                 solutionInitializationLifetimeKey, solutionKey, ProtocolKeys.protocolHostKey)
  }

  /**
   * The protocol manager and keys are parameters so callers can supply their own; the open
   * overload passes the defaults.
   */
  fun initSolution(project: Project, strategy: RdSolutionOpenStrategy, protocolManager: ProtocolManager,
                   solutionInitializationLifetimeKey: Key<LifetimeDefinition>, solutionKey: Key<SolutionKey>,
                   protocolHostKey: Key<IProtocolHost>) {
    if (project.isDefault) return

    logger.info("Create protocol solution...")

    // A host already bound to this project is reused before the manager is asked to create one.
    val backend = protocolManager.protocolHosts.firstOrNull { it.project.value == project }
                  ?: protocolManager.getOrCreate(project)


    // We allow all protocol listeners to run on background threads while the solution is being initialized
    val initializationLifetime = project.defineNestedLifetime()
    (backend.protocol.scheduler as IRdDispatcher).allowAllBackgroundThreadsAndSuppressPumping(initializationLifetime.lifetime)
    // Once initialization is finished, start delivering protocol messages to the frontend session
    initializationLifetime.lifetime.onTermination {
        deliverProtocolMessages(project, this, backend)
    }

    project.putUserData(solutionInitializationLifetimeKey, initializationLifetime)

    try {
      createProtocolSolution(project, strategy, backend, solutionKey, protocolHostKey)
    }
    catch (e: Exception) {
      Logger.getInstance(SolutionInitializerService::class.java).error(e)

      // On failure the host is released only if it got attached to the project, the marker is
      // reset to null, and the exception is rethrown so the caller still sees it.
      if (backend.isProjectAttached) {
        protocolManager.release(backend)
      }
      project.putUserData(solutionKey, SolutionKey(null))
      throw e
    }
    logger.info("Protocol solution created, initialize protocol components...")
  }

  /**
   * Overridable hook choosing which solution and session receive messages; the default pairs the
   * project's solution with the given session.
   */
  protected open fun getSolutionAndProjectSession(protocolHost: IProtocolHostWithBackend,
                         session: ClientProjectSession, project: Project): Pair<Solution, ClientProjectSession> {
    return Pair(project.solution, session)
  }

  private fun createProtocolSolution(project: Project, strategy: RdSolutionOpenStrategy,
                                     protocolHost: IProtocolHostWithBackend, solutionKey: Key<SolutionKey>,
                                     protocolHostKey: Key<IProtocolHost>) {
    val solutionHost = SolutionHost.getInstance(protocolHost.session)
    // Throws if the host cannot take a solution; that exception reaches the catch block in
    // initSolution.
    solutionHost.assertReadyForSolution()

    // The id comes from the project's own RD project id, created on first use.
    val solution = Solution(project.getOrCreateRdProjectId(), strategy)
    // Obtain the initial active configuration before the solution is added to the host
    SolutionOpenStrategyProvider.instance.getActiveConfigurationAndPlatform(solution)?.let {
      solution.solutionProperties.activeConfigurationPlatform.set(it)
    }

    solutionHost.set(solution)

    // Store the solution and its protocol host on the project
    project.putUserData(solutionKey, SolutionKey(solution))
    project.putUserData(protocolHostKey, protocolHost)

    // Cleanup follows the project lifetime, not the initialization lifetime, so the solution stays
    // on the host after finishInitialization.
    project.lifetime.onTermination {
      removeSolutionAndRelease(solutionHost, solution, this, protocolHost)
    }
  }

  /**
   * Default hook returns the host to the application protocol manager.
   */
  protected open fun releaseProtocolHost(protocolHost: IProtocolHostWithBackend) {
    application.protocolManager.release(protocolHost)
  }
}
