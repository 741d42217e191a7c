/*
 * Starts the backend ahead of the IDE from plugin, flag and environment lists cached in the system
 * caches directory. invoke decides whether early start applies and creates EbsPreparedThings,
 * which builds the starter once on a background coroutine and hands it out through a future.
 * Building the starter opens a server wire whose delivery is held back, then creates an
 * EarlyReSharperProcess for that wire's port. Protocol actions queued before a real dispatcher
 * exists are buffered by a stub scheduler. setActualSchedulerWithProtocolInitBlock installs the
 * real dispatcher and passes the buffered actions on in order.
 */
package com.jetbrains.rider.protocol

import com.intellij.openapi.application.PathManager
import com.intellij.openapi.diagnostic.Logger
import com.jetbrains.rd.framework.Serializers
import com.jetbrains.rd.framework.SocketWire
import com.jetbrains.rd.util.threading.coroutines.launch
import com.jetbrains.rd.platform.protocol.IRdDispatcher
import com.jetbrains.rd.platform.protocol.SwitchingScheduler
import com.jetbrains.rd.protocol.IdeRootMarshallersProvider
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.lifetime.LifetimeDefinition
import com.jetbrains.rd.util.reactive.ExecutionOrder
import com.jetbrains.rd.util.reactive.IScheduler
import com.jetbrains.rider.util.logMeasuredStartupTime
import kotlinx.coroutines.Dispatchers
import java.io.File
import java.util.concurrent.CompletableFuture
import java.util.concurrent.atomic.AtomicBoolean

class EarlyBackendStarter(pluginsLists: File, extraFlagsList: File, extraEnvVarsMap: File) {
    companion object {
        const val pluginsCacheFileName: String = "rider_ebs_plugins.txt"
        const val extraFlagsCacheFileName: String = "rider_ebs_flags.txt"
        const val extraEnvVarsFileName: String = "rider_ebs_vars.txt"
        const val startTimeKey = "StartTime"

        private val logger = Logger.getInstance(EarlyBackendStarter::class.java)
        /**
         * Stays null until invoke runs. isDisabled treats null as not disabled, while isEnabled
         * needs an explicit false, so both return false before invoke.
         */
        private var isEbsDisabled: Boolean? = null
        var preparedThings: EbsPreparedThings? = null

        @JvmStatic
        fun invoke(args: Array<String>) {
            // For example, args ["update"] marks early start disabled and skips all preparation;
            // empty args never match.
            if (isNonEbsCommand(args)) {
                EarlyBackendStarter.isEbsDisabled = true
                return
            }
            EarlyBackendStarter.isEbsDisabled = false
            // An optional delay in milliseconds; a missing or non-numeric value is ignored.
            System.getenv("RIDER_STARTUP_DELAY_MS")?.toLongOrNull()?.let {
                Thread.sleep(it)
            }
            // Creating this starts building the starter in the background immediately.
            preparedThings = EbsPreparedThings()
            logMeasuredStartupTime(logger, startTimeKey)
        }

        private fun createFromCache(): EarlyBackendStarter? {
            val pathManager = PathManager.getSystemPath()
            val systemDir = File(pathManager, "caches")
            val pluginsCacheFile = File(systemDir, pluginsCacheFileName)
            val extraFlagsFile = File(systemDir, extraFlagsCacheFileName)
            val envVarsFile = File(systemDir, extraEnvVarsFileName)

            // All three files must exist; if any is missing the result is null rather than a
            // partly configured starter.
            if (!pluginsCacheFile.exists() || !extraFlagsFile.exists() || !envVarsFile.exists()) {
                logger.info("Not starting backend early: no plugin cache, extra flags or env file")
                return null
            }

            return EarlyBackendStarter(pluginsCacheFile, extraFlagsFile, envVarsFile)
        }

        private fun isNonEbsCommand(args: Array<String>): Boolean {
            return (args.isNotEmpty() && nonEbsCommands.contains(args[0]))
        }

        /**
         * Some command line parameters shouldn't run EBS
         */
        val nonEbsCommands: HashSet<String> = hashSetOf(
            "cwmHostStatus",
            "installGatewayProtocolHandler",
            "jarOrder",
            "remoteDevShowHelp",
            "uninstallGatewayProtocolHandler",
            "update",
            "registerBackendLocationForGateway"
        )

        fun isDisabled(): Boolean = isEbsDisabled ?: false

        fun isEnabled(): Boolean = isEbsDisabled == false
    }

    class EbsPreparedThings {
        /**
         * Ensures createFromCache runs once, whether the coroutine or getValue reaches start
         * first.
         */
        private val isStarted = AtomicBoolean(false)
        private val future: CompletableFuture<EarlyBackendStarter?> = CompletableFuture()
        init {
            Lifetime.Eternal.launch(Dispatchers.Default) {
                start()
            }
        }
        /**
         * Only the caller that wins the compare-and-set returns true; an exception from reading
         * the caches is stored in the future instead of thrown.
         */
        private fun start(): Boolean {
            if (isStarted.compareAndSet(false, true)) {
                try {
                    future.complete(createFromCache())
                }
                catch (e: Throwable) {
                    future.completeExceptionally(e)
                }
                return true
            }
            return false
        }

        fun getValue(): EarlyBackendStarter? {
            // Running start here covers the case where the coroutine hasn't begun yet. get blocks
            // until the starter is built and rethrows a stored failure wrapped in an
            // ExecutionException.
            start()
            return future.get()
        }
    }

    val lifetimeDef = LifetimeDefinition()
    val actionsToQueue = arrayListOf<() -> Unit>()
    /**
     * Starts with a stub that buffers queued actions and throws on most other calls until a real
     * dispatcher is set.
     */
    val switchingScheduler = SwitchingScheduler(StubScheduler())
    /**
     * The port is chosen by SocketWire.Server and handed to the process below; delivery waits for
     * startRealDeliveringMessages.
     */
    val preparedWire = DelayedServerWire(SocketWire.Server(lifetimeDef.lifetime, switchingScheduler, null, "EarlyStartServerWire"))
    val serializers = Serializers(IdeRootMarshallersProvider)
    val preparedProcess: ReSharperProcessBase = with(pluginsLists) {
        val listWithModel = readText()
        // The first line is the model and the rest is the plugin list. For example, "M\nA\nB"
        // gives model "M" and list "A\nB". With no newline, indexOf returns -1 and substring(0,
        // -1) throws.
        val modelString = listWithModel.substring(0, listWithModel.indexOf('\n')).trim()
        val pluginsListString = listWithModel.substring(listWithModel.indexOf('\n') + 1)
        val extraFlags = extraFlagsList.readText().split('\n').filter { it.isNotEmpty() }
        // Each non-empty line must be NAME=VALUE; the value keeps any further '=', and a line
        // without '=' throws.
        val environmentVariables = extraEnvVarsMap.readText().split('\n').filter { it.isNotEmpty() }.associate {
            val parts = it.split("=", limit = 2)
            parts[0] to parts[1]
        }
        EarlyReSharperProcess(
            lifetimeDef.lifetime,
            preparedWire.realWire.port,
            extraFlags,
            modelString,
            pluginsListString,
            environmentVariables)

    }

    /**
     * Returns the stub until a real dispatcher is set.
     */
    public val actualScheduler: IRdDispatcher get() = switchingScheduler.actualScheduler
    /**
     * Holds the same lock as StubScheduler.queue, so nothing is buffered between the switch and
     * the flush. block runs after the switch, and the buffered actions are then queued in arrival
     * order.
     */
    public fun <T> setActualSchedulerWithProtocolInitBlock(value: IRdDispatcher, block: () -> T): T =
        synchronized(actionsToQueue) {
            switchingScheduler.actualScheduler = value
            val result = block()
            actionsToQueue.forEach { value.queue(it) }
            actionsToQueue.clear()
            result
        }


    /**
     * Declared inner so it can read and fill the starter's actionsToQueue and actualScheduler.
     */
    private inner class StubScheduler : IRdDispatcher {
        override fun flush(): Unit = fail()
        override fun repost(): Unit = fail()

        override val isActive: Boolean
            get() = fail()

        override val executionOrder: ExecutionOrder
            get() = ExecutionOrder.Sequential

        override val backgroundScheduler: IScheduler
            get() = fail()

        override fun allowBackgroundThreadAndSuppressPumping(lifetime: Lifetime): Unit = fail()

        override fun allowAllBackgroundThreadsAndSuppressPumping(lifetime: Lifetime): Unit = fail()

        override fun pumpProtocolQueue(condition: () -> Boolean): Unit = fail()

        override fun suppressPumping(lifetime: Lifetime): Unit = fail()

        private fun fail(): Nothing {
            throw IllegalStateException("No actual scheduler was set for the early start scheduler proxy")
        }

        override fun queue(action: () -> Unit) {
            // Checking under the lock means an action is either buffered before the flush or sent
            // straight to the real dispatcher, so none is dropped.
            synchronized(actionsToQueue) {
                // once a real scheduler is set, forward to it instead of buffering
                if (actualScheduler != this) {
                    actualScheduler.queue(action)
                } else {
                    actionsToQueue.add(action)
                }
            }
        }
    }
}
