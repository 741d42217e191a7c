package com.jetbrains.rider.protocol

import com.intellij.codeWithMe.ClientId
import com.intellij.diagnostic.LoadingState
import com.intellij.openapi.application.Application
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.application.EDT
import com.intellij.openapi.client.ClientAppSession
import com.intellij.openapi.client.ClientProjectSession
import com.intellij.openapi.client.ClientType
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.diagnostic.fileLogger
import com.intellij.openapi.diagnostic.getOrLogException
import com.intellij.openapi.project.Project
import com.intellij.openapi.project.impl.ProjectImpl
import com.intellij.openapi.startup.ProjectActivity
import com.intellij.openapi.util.Key
import com.jetbrains.rd.framework.IWire
import com.jetbrains.rd.framework.IdKind
import com.jetbrains.rd.framework.Identities
import com.jetbrains.rd.framework.Protocol
import com.jetbrains.rd.framework.Serializers
import com.jetbrains.rd.framework.SocketWire
import com.jetbrains.rd.platform.RdConstants
import com.jetbrains.rd.platform.protocol.IRdDispatcher
import com.jetbrains.rd.protocol.IdeRootMarshallersProvider
import com.jetbrains.rd.util.collections.SynchronizedSet
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.lifetime.LifetimeDefinition
import com.jetbrains.rd.util.lifetime.isAlive
import com.jetbrains.rd.util.lifetime.isNotAlive
import com.jetbrains.rd.util.reactive.IPropertyView
import com.jetbrains.rd.util.reactive.Property
import com.jetbrains.rd.util.reactive.ViewableSet
import com.jetbrains.rd.util.threading.coroutines.launch
import com.jetbrains.rd.util.threading.coroutines.withLifetime
import com.jetbrains.rdclient.client.getFrontendProjectSession
import com.jetbrains.rdclient.connection.ClientSessionListener
import com.jetbrains.rdclient.protocol.RdDispatcher
import com.jetbrains.rider.protocol.components.ShellHost
import com.jetbrains.rider.util.logMeasuredStartupTime
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.launch
import org.jetbrains.annotations.ApiStatus

private val riderBackendProtocolPrefix: String = "RiderBackend"

/**
 * Reports an error through the file logger when the wire is not a DelayedServerWire; it does not
 * throw.
 */
internal fun IWire.assertDelayedWire() {
  val logger = fileLogger()
  logger.assertTrue(this is DelayedServerWire, "Must be used: ${DelayedServerWire::class.qualifiedName}")
}

/**
 * singleOrNull yields null both when the session has no project sessions and when it has more than
 * one.
 */
val ClientAppSession.projectSessionOrNull: ClientProjectSession?
  get() {
    assertFrontendSession(this)
    return projectSessions.singleOrNull()
  }

/**
 * Reads the flow from the ProjectSessionFlowHolder of this app session, which
 * SessionsFlowInitializer fills and clears.
 */
val ClientAppSession.projectSessionFlow: StateFlow<ClientProjectSession?>
  get() {
    assertFrontendSession(this)
    return ProjectSessionFlowHolder.getInstance(this).flow
  }

/**
 * Kotlin assert runs only when JVM assertions are enabled, so other session types pass silently
 * otherwise.
 */
private fun assertFrontendSession(appSession: ClientAppSession) {
  assert(appSession.type == ClientType.FRONTEND) { "Must be used only for frontend sessions" }
}

val backendPidKey: Key<Long> = Key("backend.process.pid.key")

/**
 * Returns a property that follows the first host in the set whose lifetime is still alive. When
 * hosts A and B are added and A terminates, the property moves to B, and it drops to null if none
 * is alive.
 */
internal fun ViewableSet<IProtocolHostWithBackend>.firstAliveProtocolHostProperty(lifetime: Lifetime): IPropertyView<IProtocolHostWithBackend?> {
  val property = Property<IProtocolHostWithBackend?>(null)

  view(lifetime) { _: Lifetime, protocolHost: IProtocolHostWithBackend ->
    // Re-pick the first alive host whenever the current one is missing or terminated
    fun updateFirstAliveHost() {
      val value = property.value
      if (value == null || value.lifetime.isNotAlive) {
        property.set(firstOrNull { it.lifetime.isAlive })
      }
    }

    // The same update runs when the host is added and when its lifetime ends. The current value is
    // replaced only if it is null or already terminated, so a live choice is kept.
    protocolHost.lifetime.bracketOrThrow({ updateFirstAliveHost() }, { updateFirstAliveHost() })
  }

  return property
}

open class ProtocolManager(
    private val application: Application,
    private val componentLifetime: Lifetime,
    val isLightweight: Boolean
) {
    /**
     * Guards changes to protocolHosts, _initialized and host attachment, so lookups and creation
     * in getOrCreate cannot interleave.
     */
    private val locker = Object()

    /**
     * Held privately as mutable and exposed read-only through protocolSessionsFlow. Only
     * bindHostLifetime changes it.
     */
    private val myProtocolSessionsFlow: MutableSetFlow<ClientAppSession> = SetFlow()

    @ApiStatus.Experimental
    val protocolHostsFlow: SetFlow<IProtocolHostWithBackend> = SetFlow()

    /**
     * The counter is a shared AtomicInteger in the companion, so names stay distinct across all
     * managers, for example "RiderBackend 0" and then "RiderBackend 1".
     */
    protected open fun getProtocolName(): String {
        return "RiderBackend ${protocolNameCounter.getAndIncrement()}"
    }

    private fun initSessionFlow() {
        componentLifetime.launch(Dispatchers.Default) {
            // Polls every 10 ms on Dispatchers.Default until components are loaded, because the
            // message bus publisher and host sessions are needed only after that point.
            while (!LoadingState.COMPONENTS_LOADED.isOccurred) {
                delay(10)
            }
            synchronized(locker) {
                // The view replays hosts that already exist and binds each later host's session
                // into myProtocolSessionsFlow for as long as that host stays in the set.
                protocolHosts.view(Lifetime.Eternal) { lt, host -> bindHostLifetime(this@ProtocolManager, lt, host) }
            }
            val listener = application.messageBus.syncAndPreloadPublisher(ClientSessionListener.TOPIC)
            // Passes the sessions from the flow to ProtocolManagerInitSessionFlowClosure1x2, which
            // calls collectAppSessions for each one with the preloaded listener.
            protocolSessionsFlow.collectEachLatest(ProtocolManagerInitSessionFlowClosure1x2(listener))
        }
    }

    @get:ApiStatus.Experimental
    val protocolSessionsFlow: SetFlow<ClientAppSession>
        get() = myProtocolSessionsFlow

    val protocolHosts = ViewableSet<IProtocolHostWithBackend>(SynchronizedSet())

    /**
     * Once true, startProtocolHost calls init() on each new host straight away. Before that,
     * init() of the manager initializes the hosts.
     */
    private var _initialized = false

    private var nextId = 0

    private var killedEbs : Long? = null

    /**
     * This block must stay below the property declarations, because Kotlin initializes them in
     * order and the block uses protocolHosts and both flows. The view is registered before the
     * first host is created, so that host also reaches protocolHostsFlow.
     */
    init {
        protocolHosts.view(Lifetime.Eternal) { lt, host -> trackHostLifetime(this, lt, host) }

        if (!isLightweight)
            createProtocolHostMeasured()

        initSessionFlow()
    }

    /**
     * Creates a nested lifetime under componentLifetime that owns the protocol, the wire and the
     * process. Terminating it through shutdownHost tears all three down.
     */
    private fun startProtocolHost(): ProtocolHost {
        val lifetimeDefinition = componentLifetime.createNested()
        val lifetime = lifetimeDefinition.lifetime
        // Returns null when nothing was prepared or when the prepared process was rejected. In
        // those cases a fresh protocol and process are built below.
        val startedEarlyBackendProcess = takeEarlyBackendProcess(lifetime)

        val pair : Pair<Protocol, DelayedServerWire>
        val process : ReSharperProcessBase?

        if (startedEarlyBackendProcess == null) {
            logger.info("Create protocol...")
            pair = createProtocol(application, lifetime)

            logger.info("Run ReSharper process...")
            // When the backend is disabled by the system property or by EarlyBackendStarter, the
            // host runs with a null process, and shutdownHost then only terminates the lifetime.
            process = when (isResharperBackendDisabled()) {
                false ->
                    ReSharperProcess(application, lifetime, pair.second.realWire.port,
                        killedEbs, isLightweight, ReSharperProcess.additionalInfo.extraEnvVars)
                else -> null
            }
        }
        else {
            logger.info("Using early-started protocol and process")
            pair = startedEarlyBackendProcess.first
            process = startedEarlyBackendProcess.second
        }

        // Each out-of-sync model report throws on the EDT through invokeLater, so the mismatch
        // shows up as an IDE error and does not stop protocol setup.
        pair.first.protocol.outOfSyncModels.view(lifetime) { _, _ ->
            ApplicationManager.getApplication().invokeLater {
                throw IllegalStateException("Models are out of sync, please sync models between Rider and backend")
            }
        }

        logger.info("Create protocol host...")
        var backend = createProtocolHostWithBackend("ReSharper Process ${nextId++}", lifetimeDefinition,  pair, process)
        // Hosts created before init() are skipped here and initialized later by init().
        if (_initialized)
            backend.init()

        protocolHosts.add(backend)
        return backend
    }

    /**
     * Records the startup time under runReSharperProcessTimeKey even when startup throws.
     */
    private fun createProtocolHostMeasured(): ProtocolHost {
        return try {
            startProtocolHost()
        } finally {
            logMeasuredStartupTime(logger, runReSharperProcessTimeKey)
        }
    }

    /**
     * Takes the prepared early backend at most once, because preparedThings is cleared before it
     * is used. Only the first host can reuse it, and later calls return null.
     */
    private fun takeEarlyBackendProcess(lifetime: Lifetime): Pair<Pair<Protocol, DelayedServerWire>, ReSharperProcessBase>? {

        val earlyBackendStarter = EarlyBackendStarter.preparedThings
        if (earlyBackendStarter != null) {
            EarlyBackendStarter.preparedThings = null

            try {
                // A failure from getValue() is logged and treated like a missing starter, and then
                // a fresh backend is started.
                val starter: EarlyBackendStarter =
                    runCatching { earlyBackendStarter.getValue() }.getOrLogException(logger) ?: run {
                        logger.warn("EarlyBackendStarter is null ")
                        return null
                    }
                val allDotNetBinDirectoriesAsSortedString =
                    ReSharperProcess.getAllDotNetBinDirectoriesAsSortedString(ReSharperProcess.additionalInfo)
                val dotNetPluginsXmlDescriptor = ReSharperProcess.getDotNetPluginsXmlDescriptor(ReSharperProcess.additionalInfo)
                val extraFlagsThis = ReSharperProcess.additionalInfo.extraFlags
                val extraEnvVarsThis = ReSharperProcess.additionalInfo.extraEnvVars

                val starterBackend = starter.preparedProcess
                val presharperPluginsExtraDirs = starterBackend.dotNetPluginsExtraDirs
                val prXmlDescriptor = starterBackend.dotNetPluginsXmlDescriptor
                val extraFlagsStarter = starterBackend.extraFlags
                val extraEnvVarsStarter = starterBackend.extraEnvVars

                // The early process is reused only if all four settings equal the current ones.
                // For example, one extra env var makes the maps differ, so the process is
                // discarded.
                if (allDotNetBinDirectoriesAsSortedString != presharperPluginsExtraDirs
                    || dotNetPluginsXmlDescriptor != prXmlDescriptor
                    || extraFlagsThis != extraFlagsStarter
                    || extraEnvVarsThis != extraEnvVarsStarter
                ) {
                    starter.lifetimeDef.terminate()
                    logger.info(
                        "Early backend process uses wrong plugin set, command line arguments or env vars; throwing it out and restarting"
                    )

                    logPluginSetDifference("DotNetPluginsExtraDirs", allDotNetBinDirectoriesAsSortedString, presharperPluginsExtraDirs)
                    logPluginSetDifference("DotNetPluginsXmlDescriptor", dotNetPluginsXmlDescriptor, prXmlDescriptor)
                    logPluginSetDifference("ExtraFlags", extraFlagsThis.joinToString(";"), extraFlagsStarter.joinToString(";"))
                    logPluginSetDifference("ExtraEnvVars", extraEnvVarsThis.entries.joinToString(";") { entry -> "${entry.key}=${entry.value}" }, extraEnvVarsStarter.entries.joinToString(";") { entry -> "${entry.key}=${entry.value}"})

                    killedEbs= starterBackend.backendPid

                    starterBackend.requestShutdown()
                    starterBackend.resharperProcessHandler.destroyProcess()
                    return null
                }

                // The time under getProcessFromEBSTimeKey is logged in the finally block on every
                // path that took prepared things, including the rejection path.
                return startEarlyBackendProtocol(application, lifetime, starter) to starterBackend
            } finally {
                logMeasuredStartupTime(logger, getProcessFromEBSTimeKey)
            }
        }
        return null
    }

    private fun startEarlyBackendProtocol(
        application: Application,
        lifetime: Lifetime,
        starter : EarlyBackendStarter
    ): Pair<Protocol, DelayedServerWire> {

        // Ties the starter's own lifetime to this host's, so the early backend's resources end
        // with the host.
        lifetime.onTermination {starter.lifetimeDef.terminate()}

        val dispatcher = createRdDispatcher(application, lifetime)

        // The protocol is built inside the starter's init block, which receives the real
        // dispatcher. It builds on the starter's switching scheduler, serializers and prepared
        // wire, not on new ones.
        return starter.setActualSchedulerWithProtocolInitBlock(dispatcher) {
            runWithDispatcherLifetime<Pair<Protocol, DelayedServerWire>>(dispatcher) {
                buildProtocol(
                    lifetime,
                    starter.switchingScheduler,
                    starter.serializers,
                    starter.preparedWire,
                    getProtocolName()
                )
            }
        }
    }

    fun createProtocol(application: Application, lifetime: Lifetime): Pair<Protocol, DelayedServerWire> {

        val dispatcher= createRdDispatcher(application, lifetime)
        val serializers = Serializers(IdeRootMarshallersProvider)

        //for standard backend -  server listening
        val wire = SocketWire.Server(lifetime, dispatcher, null, "FrontendToBackend")

        return runWithDispatcherLifetime<Pair<Protocol, DelayedServerWire>>(dispatcher) {
            buildProtocol(
                lifetime,
                dispatcher,
                serializers,
                DelayedServerWire(wire),
                getProtocolName()
            )
        }
    }

    /**
     * Open so subclasses can supply another dispatcher. It is used for both fresh and early
     * protocols.
     */
    protected open fun createRdDispatcher(application: Application, lifetime: Lifetime): RdDispatcher =
        RdDispatcher(application, lifetime)

    protected open fun createProtocolHostWithBackend(
        id: String,
        lifetimeDefinition: LifetimeDefinition,
        pair: Pair<Protocol, DelayedServerWire>,
        process: ReSharperProcessBase?
    ): ProtocolHostWithBackend =
        ProtocolHostWithBackend(id, lifetimeDefinition, pair.first, pair.second, application, process)

    /**
     * The last remaining host is never killed: it is released but stays in protocolHosts for
     * reuse. With two hosts, the released one is removed, asked to shut down and then terminated
     * asynchronously.
     */
    fun release(protocolHost: IProtocolHostWithBackend) {
        logger.info("Release protocolHost...")
        val shouldKill: Boolean
        synchronized(locker) {
            (protocolHost as ProtocolHost).release()
            // The size is checked and the host removed under the same lock, so two concurrent
            // releases cannot both see more than one host and remove the last one.
            shouldKill = (protocolHosts.size > 1).also {
                if (it) { protocolHosts.remove(protocolHost) }
            }
        }
        if (shouldKill) {
            logger.info("Kill protocolHost...")
            requestShutdown(protocolHost)
            shutdownHost(protocolHost, true)
        }
    }

    /**
     * Asks both the process (if any) and the session's ShellHost to shut down. It does not
     * terminate the lifetime.
     */
    fun requestShutdown(protocolHost: IProtocolHostWithBackend) {
        protocolHost.resharperProcess?.requestShutdown()

        ShellHost.getInstance(protocolHost.session).requestShutdown()
    }

    fun forceShutdown() {
        // Copies the hosts under the lock and shuts them down synchronously outside it, so waiting
        // for processes does not hold locker.
        val hosts = synchronized(locker) { protocolHosts.toList() }
        hosts.forEach { shutdownHost(it, false) }
    }

    /**
     * With a process, the lifetime ends only after the process exits, waited for asynchronously or
     * not according to the flag. Without one, it ends at once.
     */
    private fun shutdownHost(protocolHost: IProtocolHostWithBackend, async: Boolean) {
        val resharperProcess = (protocolHost as ProtocolHostWithBackend).resharperProcess
        if (resharperProcess == null) {
            protocolHost.lifetimeDefinition.terminate()
            return
        }

        resharperProcess.waitFor(async) {
            protocolHost.lifetimeDefinition.terminate()
        }
    }

    /**
     * Returns a host that has no project yet, or null.
     */
    fun getUnattached(): IProtocolHost? = synchronized(locker) {
        protocolHosts.firstOrNull { !it.isProjectAttached }
    }

    fun increaseMaxMessageLengthTo(newValue: Int, project: Project) {
        val realWire = getProtocolHost(project).wire.realWire
        // Only raises the limit and never lowers it. With a current maximum of 100, a value of 50
        // leaves it at 100 and a value of 200 sets it to 200.
        if (newValue > realWire.maxMessageLength)
            realWire.maxMessageLength = newValue
    }

    protected open fun getProtocolHost(project: Project): ProtocolHostWithBackend = project.protocolHost as ProtocolHostWithBackend

    fun getOrCreate(project: Project): IProtocolHostWithBackend {
        logger.info("GetOrCreate protocolHost...")
        synchronized(locker) {
            // The search, creation and attach happen under one lock, so concurrent calls cannot
            // attach two projects to the same unattached host.
            val host: IProtocolHost = protocolHosts.firstOrNull { !it.isProjectAttached } ?: create()
            (host as ProtocolHostWithBackend).attach(project)
            return host
        }
    }

    @ApiStatus.Internal
    fun create(): ProtocolHost {
        // While onlyOneProcess is set, any request for another host fails, and the message
        // includes the creation trace of the existing host's project.
        if (onlyOneProcess)
            error("Several ReSharper processes execution is prohibited. Existing protocol's project: " +
                    (protocolHosts.single().project.value as? ProjectImpl)?.creationTrace)
        return createProtocolHostMeasured()
    }

    fun init() {
        logger.info("Initialize protocol manager")
        synchronized(locker) {
            // The flag is set under the lock before existing hosts are initialized, so a host
            // created concurrently is initialized by exactly one of the two paths.
            _initialized = true
            logger.info("Initialize ${protocolHosts.size} hosts")

            protocolHosts.filterIsInstance<ProtocolHost>().forEach { it.init() }
        }
    }

    companion object {
        fun getInstance(): ProtocolManager = ApplicationManager.getApplication().protocolManager

        /**
         * The dispatcher accepts background-thread use without pumping only while create() runs.
         * The lifetime ends afterwards even if create() throws.
         */
        private fun <T> runWithDispatcherLifetime(dispatcher: RdDispatcher, create: () -> T): T {
            val dispatcherLifetimeDef = LifetimeDefinition()
            try {
                dispatcher.allowBackgroundThreadAndSuppressPumping(dispatcherLifetimeDef.lifetime)
                return create()
            } finally {
                dispatcherLifetimeDef.terminate()
            }
        }

        private fun buildProtocol(
            lifetime: Lifetime,
            dispatcher: IRdDispatcher,
            serializers: Serializers,
            wire: DelayedServerWire,
            name: String
        ): Pair<Protocol, DelayedServerWire> {
            wire.assertDelayedWire()
            val identities = Identities(IdKind.Client)
            val protocol = Protocol(name, serializers, identities, dispatcher, wire, lifetime, RdConstants.clientIdContext)
            // Registers the local client id as a known value of the client-id context, so messages
            // tagged with it are accepted on this protocol.
            protocol.contexts.getValueSet(RdConstants.clientIdContext).add(ClientId.localId.value)
            return protocol to wire
        }

        /**
         * A mutable switch that makes create() refuse to start a second host.
         */
        var onlyOneProcess = false

        val logger = Logger.getInstance(ProtocolManager::class.java)
        private val protocolNameCounter = AtomicInteger()

        const val getProcessFromEBSTimeKey = "getProcessFromEBSTime"
        const val runReSharperProcessTimeKey = "runReSharperProcessTime"

        /**
         * Any value of the system property, including an empty one, disables the backend.
         */
        fun isResharperBackendDisabled(): Boolean {
            return (System.getProperty(DISABLE_RESHARPER_BACKEND) != null) || EarlyBackendStarter.isDisabled()
        }

        private const val DISABLE_RESHARPER_BACKEND = "rider.disable.resharper.backend"

        /**
         * Keeps protocolHostsFlow equal to protocolHosts. bracketIfAlive adds the host only while
         * its view lifetime is alive and removes it when that lifetime ends.
         */
        private fun trackHostLifetime(manager: ProtocolManager, lt: Lifetime, host: IProtocolHostWithBackend) {
            lt.bracketIfAlive(
                { (manager.protocolHostsFlow as MutableSetFlow<IProtocolHostWithBackend>).add(host) },
                { (manager.protocolHostsFlow as MutableSetFlow<IProtocolHostWithBackend>).remove(host) }
            )
        }

        /**
         * Adds the host's app session to the sessions flow while the host is in the set and
         * removes it on removal, which cancels that session's collection.
         */
        private fun bindHostLifetime(manager: ProtocolManager, lifetime: Lifetime, backend: IProtocolHostWithBackend) {
            val appSession = backend.session
            lifetime.bracketIfAlive(
                { manager.myProtocolSessionsFlow.add(appSession) },
                { manager.myProtocolSessionsFlow.remove(appSession) }
            )
        }

        private fun logPluginSetDifference(name: String, current: String, previous: String) {
            logger.info("$name current: \"$current\", previous: \"$previous\"")
        }

        /**
         * Notifies [publisher] about [appSession] and follows the project sessions of it on the EDT.
         */
        internal suspend fun collectAppSessions(publisher: ClientSessionListener, appSession: ClientAppSession) {
            // Runs on the EDT inside a lifetime that ends when this collection is cancelled, for
            // example when the session leaves the flow.
            withLifetime(Dispatchers.EDT) { lifetime ->
                publisher.appSessionInitialized(lifetime, appSession)

                // Starts real message delivery on a single-thread IO dispatcher in parallel, so
                // the EDT is not blocked while listeners run.
                launch(Dispatchers.IO.limitedParallelism(1), block = ProtocolManagerInitSessionFlowCollectAppSessionsClosure1x2x1(appSession))

                // collectLatest cancels the previous project session's block when a new value
                // arrives, which ends the lifetime given to projectSessionInitialized.
                appSession.projectSessionFlow.collectLatest(
                    ProtocolManagerInitSessionFlowCollectAppSessionsClosure1x2x2(appSession, publisher)
                )
            }
        }
    }

    /**
     * Runs once per opened project and keeps the project session in its app session's holder until
     * the activity is cancelled.
     */
    class SessionsFlowInitializer : ProjectActivity {
        override suspend fun execute(project: Project) {
            val projectSession = project.getFrontendProjectSession()
            val holder = ProjectSessionFlowHolder.getInstanceSuspending(projectSession.appSession)
            try {
                // Only the first project session is stored. The finally block clears it when the
                // coroutine is cancelled.
                holder.setProjectSessionIfNotYet(projectSession)
                awaitCancellation()
            }
            finally {
                holder.clearProjectSession()
            }
        }
    }
}
