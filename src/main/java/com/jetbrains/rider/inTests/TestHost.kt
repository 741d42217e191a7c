package com.jetbrains.rider.inTests

import com.intellij.openapi.client.ClientAppSession
import com.intellij.openapi.client.ClientSession
import com.intellij.util.application
import com.jetbrains.rd.framework.IProtocol
import com.jetbrains.rd.ide.model.TextControlId
import com.jetbrains.rd.platform.util.idea.LifetimedService
import com.jetbrains.rd.util.reactive.hasTrueValue
import com.jetbrains.rdclient.client.protocol
import com.jetbrains.rdclient.util.idea.callSynchronously
import com.jetbrains.rider.model.CleanupData
import com.jetbrains.rider.model.NotReadyTestState
import com.jetbrains.rider.model.RdTestSettingsEntry
import com.jetbrains.rider.model.ReadyTestState
import com.jetbrains.rider.model.RiderTestModel
import com.jetbrains.rider.model.SymLinkArg
import com.jetbrains.rider.model.riderTestModel
import com.jetbrains.rider.protocol.IProtocolHost
import com.jetbrains.rider.protocol.ProtocolManager
import org.apache.commons.logging.Log
import org.apache.commons.logging.LogFactory
import org.jetbrains.annotations.ApiStatus
import java.io.File

/**
 * Per-session service whose remote calls are scoped to serviceLifetime, so they are tied to the
 * service's lifetime.
 */
class TestHost(val session: ClientAppSession) : LifetimedService() {
    private val frameworkLogger: Log = LogFactory.getLog("com.jetbrains.rider.test.framework")

    companion object {
        @Suppress("DeprecatedCallableAddReplaceWith")
        @ApiStatus.ScheduledForRemoval
        @Deprecated("Use an overload with app session")
        fun getInstance(protocolHost: IProtocolHost): TestHost {
            return getInstance(protocolHost.session)
        }

        // Fails with a ClassCastException if the session is not a ClientSession, and with an
        // IllegalStateException from error when no TestHost service is registered.
        fun getInstance(session: ClientAppSession): TestHost {
            return (session as ClientSession).getService(TestHost::class.java) ?:
                error("Can't find service for $session")
        }

    }

    /**
     * Checked only when JVM assertions are enabled; otherwise construction outside a test mode
     * passes silently.
     */
    init {
        assert(application.isUnitTestMode || applicationIsPlayBackTestMode) {
            "This component must be instantiated only in some test mode"
        }
    }

    private fun resolveProtocol() : IProtocol {
        return session.protocol
    }

    val model: RiderTestModel
        get() = resolveProtocol().riderTestModel

    /**
     * True only while the model's ready property currently holds true.
     */
    val isReady: Boolean
        get() = model.ready.hasTrueValue

    fun setEnvVar(key: String, value: String) {
        if (ProtocolManager.isResharperBackendDisabled()) return

        model.setEnvVariable.callSynchronously(RdTestSettingsEntry(key, value), resolveProtocol(), serviceLifetime)
        frameworkLogger.info("Setup env var $key = '$value'")
    }

    /**
     * Reports whether the bulb items are in a ready state and, if not, why.
     */
    fun getBulbItemsDiagnosticInformation(): BulbItemsTestInfo {
        // Takes the current value of the bulb test state, which is null if none has been set yet.
        val bulbItems = model.bulbTestStateInfo.valueOrNull

        // In the ready branch, the highlighter-under-caret flag is checked first, so when both
        // flags are set, that message is reported. A null or any other state type falls to the
        // else branch and throws, naming the class or "NULL".
        val isValid = when (bulbItems) {
            is ReadyTestState ->
                if (bulbItems.createdWithHighlighterUnderCaret) BulbItemsTestInfo(
                    false,
                    "BulbItems was created by Highlighter Under caret."
                )
                else if (bulbItems.uponInvalidatedDaemon) BulbItemsTestInfo(
                    false,
                    "The Daemon was invalidated (QF's isn't collected)."
                )
                else BulbItemsTestInfo(true, "")

            is NotReadyTestState -> BulbItemsTestInfo(false, "BulbItems isn't in ready state.")

            else -> throw IllegalArgumentException("Unexpected type: ${bulbItems?.javaClass?.simpleName ?: "NULL"}")
        }

        return isValid
    }

    /**
     * Paths are sent in canonical form, which resolves symlinks and relative parts, so the backend
     * receives the same path for the same file.
     */
    fun cleanupBetweenTests(reason: String, filesToInvalidateCaches: List<File> = emptyList()) {
        if (ProtocolManager.isResharperBackendDisabled()) return

        model.cleanupDocuments.callSynchronously(
            CleanupData(reason, filesToInvalidateCaches.map { it.canonicalPath }),
            resolveProtocol(),
            serviceLifetime
        )
        frameworkLogger.info("Cleaned up documents between tests.")
    }

    fun backendWaitForCaches(reason: String) {
        if (ProtocolManager.isResharperBackendDisabled()) return
        // The returned value is logged as the time the backend spent waiting, in milliseconds.
        val backendCompletedWait = model.waitForCaches.callSynchronously(reason, resolveProtocol(), serviceLifetime)
        frameworkLogger.info("Complete waiting for backend document caches. waitForIdle state performed for $backendCompletedWait milliseconds")
    }

    fun waitForExternalChangeProcessor() {
        if (ProtocolManager.isResharperBackendDisabled()) return
        frameworkLogger.info("Start syncExternalChangeProcessor()")
        model.syncExternalChangeProcessor.callSynchronously(Unit, resolveProtocol(), serviceLifetime)
        frameworkLogger.info("Finished syncExternalChangeProcessor()")
    }

    fun waitForWebFormsAvailabilityCache() {
        if (ProtocolManager.isResharperBackendDisabled()) return
        frameworkLogger.info("Start waitForWebFormsAvailabilityCache()")
        model.waitForWebFormsAvailabilityCache.callSynchronously(Unit, resolveProtocol(), serviceLifetime)
        frameworkLogger.info("Finished waitForWebFormsAvailabilityCache()")
    }

    fun commitPsiFile(editor: TextControlId) {
        if (ProtocolManager.isResharperBackendDisabled()) return
        // Commits the PSI file for the given text control on the backend and logs the returned
        // duration in milliseconds.
        val commitPsiFile = model.commitPsiFile.callSynchronously(editor, resolveProtocol(), serviceLifetime)
        frameworkLogger.info("Complete waiting for backend commit psi file. Commit performed for $commitPsiFile milliseconds")
    }

    fun flushQueueFromTests(reason : String) {
        // Logged before the disabled-backend check, so this line appears even when no flush is
        // performed.
        frameworkLogger.info("flushing the backend queue from tests....")
        if (ProtocolManager.isResharperBackendDisabled()) return
        model.flushQueueFromTests.callSynchronously(reason, resolveProtocol(), serviceLifetime)
        frameworkLogger.info("Processed frontend queues on the backend")
    }

    /**
     * Unlike the other calls, this one has no disabled-backend check. It returns the link argument
     * as given once the backend call completes.
     */
    fun createSymLinkDir(source: File, link: File): File {
        frameworkLogger.info("Call createSymLink")
        model.createSymLink.callSynchronously(SymLinkArg(source.absolutePath, link.absolutePath), resolveProtocol(), serviceLifetime)
        return link
    }
}
