/*
 * Initializes a lightweight solution alongside the regular one. The project service's
 * initSolutionIfNeeded guards against repeat work and hands off to the application service's
 * initSolution, which runs the regular initialization first, launches the lightweight backend,
 * then reruns the shared routine with the lightweight protocol manager and keys.
 * finishInitialization terminates the lightweight initialization lifetime after the base step. The
 * host-specific overrides route RiderProtocolHostWithLightweightBackend hosts to the lightweight
 * solution, session and protocol manager, and leave every other host to the base class.
 */
package com.intellij.rider.lightweightBackend

import com.intellij.openapi.client.ClientProjectSession
import com.intellij.openapi.components.service
import com.intellij.openapi.diagnostic.logger
import com.intellij.openapi.project.Project
import com.intellij.openapi.project.impl.ProjectImpl
import com.intellij.openapi.util.Key
import com.intellij.util.getApplication
import com.jetbrains.rd.ide.model.RdOpenSolution
import com.jetbrains.rd.ide.model.RdSolutionOpenStrategy
import com.jetbrains.rd.ide.model.Solution
import com.jetbrains.rd.platform.rdEarlyProjectDir
import com.jetbrains.rd.util.lifetime.LifetimeDefinition
import com.jetbrains.rider.ReSharperBackendLauncher
import com.jetbrains.rider.projectView.SolutionDescriptionFactory
import com.jetbrains.rider.projectView.SolutionInitializerService
import com.jetbrains.rider.projectView.SolutionOpenStrategyProvider
import com.jetbrains.rider.protocol.IProtocolHostWithBackend

class RiderLightweightBackendSolutionInitializerService : SolutionInitializerService() {

    companion object {
        /**
         * Public because the solution-host extensions read it to find the lightweight solution.
         */
        val lightweightSolutionKey = Key<SolutionKey>("LightweightSolutionKey")
        private val lightweightSolutionInitializationLifetimeKey = Key<LifetimeDefinition>("LightweightSolutionInitializationLifetimeKey")
        private val logger = logger<RiderLightweightBackendSolutionInitializerService>()
    }

    class Service(project: Project) : SolutionInitializerService.Service(project) {
        override fun initSolutionIfNeeded(project: Project) {
            // The default project never gets a solution.
            if (project.isDefault) return
            if (!isLightweightBackendEnabled())
                return super.initSolutionIfNeeded(project)

            // A set regular key means initialization already ran; a missing lightweight key is
            // only logged, not repaired.
            if (project.getUserData(solutionKey) != null) {
                if(project.getUserData(lightweightSolutionKey) == null) logger.error("!hasLightweightSolution")
                return
            }

            val strategy = SolutionOpenStrategyProvider.instance.getOpenStrategy(project)
            // Without a strategy both keys get SolutionKey(null), so later calls return early and
            // lightweight lookups yield null.
            if (strategy == null) {
                project.putUserData(solutionKey, SolutionKey(null))
                project.putUserData(lightweightSolutionKey, SolutionKey(null))
                return
            }
            val projectDir = project.getUserData(ProjectImpl.PROJECT_PATH)?.toString()
            // The project path is copied into rdEarlyProjectDir only when present.
            projectDir?.let { project.putUserData(rdEarlyProjectDir, it) }

            getApplication().service<SolutionInitializerService>().initSolution(project, strategy)
        }
    }

    override fun finishInitialization(project: Project) {
        super.finishInitialization(project)
        if (!isLightweightBackendEnabled())
            return

        // Safe call: nothing happens if no lightweight lifetime was stored.
        project.getUserData(lightweightSolutionInitializationLifetimeKey)?.terminate()
    }

    override fun initSolution(project: Project, strategy: RdSolutionOpenStrategy) {
        // The base call runs first, so the regular solution is set up before the lightweight
        // backend is launched.
        super.initSolution(project, strategy)
        if (!isLightweightBackendEnabled())
            return

        val opendSolution = RdOpenSolution(SolutionDescriptionFactory.virtual("", listOf()), isRc = true)

        with(getApplication().service<ReSharperBackendLauncher>() as ReSharperMultiBackendLauncher) {
            launchLightweightBackend(project)
        }

        // Reuses the shared routine with the lightweight protocol manager, lifetime key, solution
        // key and protocol host key in place of the regular ones.
        initSolution(
            project,
            opendSolution,
            getApplication().lightweightProtocolManager,
            lightweightSolutionInitializationLifetimeKey,
            lightweightSolutionKey,
            LightweightBackendProtocolKeys.lightweightProtocolHostKey)
    }

    override fun getSolutionAndProjectSession(protocolHost: IProtocolHostWithBackend, session: ClientProjectSession, project: Project): Pair<Solution, ClientProjectSession> {
        if(protocolHost !is RiderProtocolHostWithLightweightBackend)
            return super.getSolutionAndProjectSession(protocolHost, session, project)

        val lightweightSession = session.lightweightProjectSession
        // The assert only runs with JVM assertions enabled; otherwise the !! below throws
        // NullPointerException for a missing session.
        assert(lightweightSession != null) { "LightweightProjectSession is null" }
        // project.lightweightSolution throws IllegalArgumentException if no lightweight solution
        // was stored.
        return Pair<Solution, ClientProjectSession>(project.lightweightSolution, lightweightSession!!)
    }

    override fun releaseProtocolHost(protocolHost: IProtocolHostWithBackend) {
        if(protocolHost !is RiderProtocolHostWithLightweightBackend)
            return super.releaseProtocolHost(protocolHost)

        // Lightweight hosts are released by the lightweight protocol manager that created them,
        // not the base one.
        getApplication().lightweightProtocolManager.release(protocolHost)
    }
}
