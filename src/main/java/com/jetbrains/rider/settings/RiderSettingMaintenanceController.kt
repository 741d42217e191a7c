/*
 * Sends test-time setting changes from a client session to a backend test model over the rd
 * protocol. A single setting write either goes straight to the backend's setSettings call or,
 * while a group is open, is added to a shared list that the group sends in one call when its
 * action ends. A mutex and a coroutine context marker let only one group run at a time on the EDT,
 * while a group opened inside another group's action joins the outer one. Resets, lookups and path
 * queries are blocking sync calls; several of them do nothing when the backend is disabled.
 */
package com.jetbrains.rider.settings

import com.intellij.openapi.application.EDT
import com.intellij.openapi.client.ClientAppSession
import com.intellij.openapi.diagnostic.Logger
import com.intellij.util.application
import com.jetbrains.rd.framework.impl.RpcTimeouts
import com.jetbrains.rdclient.client.protocol
import com.jetbrains.rider.model.RdTestSettingsEntry
import com.jetbrains.rider.model.RiderTestModel
import com.jetbrains.rider.model.riderTestModel
import com.jetbrains.rider.protocol.IProtocolHost
import com.jetbrains.rider.protocol.ProtocolManager
import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import org.jetbrains.annotations.TestOnly

class RiderSettingMaintenanceController(val session: ClientAppSession) {
     companion object {
         private val logger = Logger.getInstance(Companion::class.java)
         /**
          * With an infinite timeout, path queries and layer resets wait for the backend without
          * limit.
          */
         private val defaultTimeout = RpcTimeouts.infinite

         @Deprecated("Use an overload with ClientAppSession")
         fun getInstance(protocolHost: IProtocolHost): RiderSettingMaintenanceController {
             return getInstance(protocolHost.session)
         }
        /**
         * Looks the controller up as a per-session service; error throws IllegalStateException
         * when the session has none registered.
         */
        fun getInstance(session: ClientAppSession): RiderSettingMaintenanceController {
            return session.getService(RiderSettingMaintenanceController::class.java)
                ?: error("Can't find service for $session")
        }
    }

    private fun getTestModel(): RiderTestModel {
        return session.protocol.riderTestModel
    }

    @TestOnly
    fun resetAllSettings() {
        assertSessionReady()
        if (ProtocolManager.isResharperBackendDisabled()) return

        // sync blocks the calling thread until the backend answers, and the assertion requires
        // that thread to be the dispatch thread.
        application.assertIsDispatchThread()
        getTestModel().resetAllSettings.sync(Unit, RpcTimeouts.infinite)
        logger.info("Override all setting layers")
    }

    //region setting

    private var settingsCookie: MutableList<RdTestSettingsEntry>? = null
    /**
     * Only one group at a time may own settingsCookie; a second concurrent group suspends here
     * until the first has sent its entries.
     */
    private val mutex = Mutex()

    /** Marks the coroutines that run the action of a settings group. */
    private class SettingsGroup : AbstractCoroutineContextElement(SettingsGroup) {
        // The Key lets groupSettingChangesSuspending find the marker in the current context and
        // tell that it is already inside a group's action.
        companion object Key : CoroutineContext.Key<SettingsGroup>
    }

    suspend fun resetAllSettingsSuspending() {
        if (ProtocolManager.isResharperBackendDisabled()) return

        application.assertIsDispatchThread()
        // startSuspending suspends the coroutine instead of blocking the thread until the backend
        // finishes.
        getTestModel().resetAllSettings.startSuspending(Unit)
        logger.info("Override all setting layers")
    }

    suspend fun <T> groupSettingChangesSuspending(action: suspend () -> T) {
        // A group opened inside another group's action joins the outer batch; waiting for the
        // mutex that the outer group holds would never end.
        if (currentCoroutineContext()[SettingsGroup] != null) { action(); return }
        // The EDT switch and the marker are set up before locking, so the action and any group
        // nested in it see the marker.
        withContext(Dispatchers.EDT + SettingsGroup()) {
            mutex.withLock {
                logger.info("groupSettingChangesSuspending started")
                val cookie = mutableListOf<RdTestSettingsEntry>()
                // While this list is set, setSetting and setSettingSuspending only append to it;
                // two writes in the action give a two-entry list sent in one setSettings call.
                settingsCookie = cookie
                try {
                    action()
                } finally {
                    // Clearing in finally means writes made after the group go straight to the
                    // backend, and entries collected before an exception in the action are still
                    // sent.
                    settingsCookie = null
                    // A group that changed nothing makes no backend call.
                    if (cookie.isNotEmpty()) {
                        applySettingsSuspending(cookie)
                    }
                    logger.info("groupSettingChangesSuspending finished")
                }
            }
        }
    }
    @TestOnly
    fun setSetting(key: String, value: String) {
        // Outside a group the entry is sent at once with a blocking call; inside one it waits for
        // the group to finish.
        settingsCookie?.let {
            it.add(RdTestSettingsEntry(key, value))
        } ?: run {
            applySettings(listOf(RdTestSettingsEntry(key, value)))
        }
    }

    @TestOnly
    fun isSettingExist(key: String) : Boolean {
        assertSessionReady()
        return getTestModel().isSettingExist.sync(key)
    }

    @TestOnly
    fun getSettingValue(key: String) : String {
        assertSessionReady()
        return getTestModel().getSettingValue.sync(key)
    }

    // Currently performs no readiness check.
    private fun assertSessionReady() {
    }

    /**
     * Same routing as setSetting, but a direct send suspends instead of blocking.
     */
    suspend fun setSettingSuspending(key: String, value: String) {
        settingsCookie?.let {
            it.add(RdTestSettingsEntry(key, value))
        } ?: run {
            applySettingsSuspending(listOf(RdTestSettingsEntry(key, value)))
        }
    }

    @TestOnly
    private fun applySettings(entries: List<RdTestSettingsEntry>) {
        assertSessionReady()
        if (ProtocolManager.isResharperBackendDisabled()) return
        getTestModel().setSettings.sync(entries, RpcTimeouts.infinite)
        // Entries are logged only after sync returns, so a failed call logs nothing.
        entries.forEach { logger.info("Setup settings ${it.key} = '${it.value}'") }
    }

    private suspend fun applySettingsSuspending(entries: List<RdTestSettingsEntry>) {
        if (ProtocolManager.isResharperBackendDisabled()) return

        getTestModel().setSettings.startSuspending(entries)
        entries.forEach { logger.info("Setup settings ${it.key} = '${it.value}'") }
    }
    //endregion

    //region paths

    @TestOnly
    fun getMonoPathSetting(): String {
        assertSessionReady()
        val monoPath = getTestModel().getMonoPathOnShell.sync(Unit, defaultTimeout)
        logger.info("Mono path = $monoPath")
        // A null answer becomes an empty string here, while getDotNetCliPathSetting passes null
        // on.
        return monoPath ?: ""
    }

    @TestOnly
    fun getDotNetCliPathSetting(): String? {
        assertSessionReady()
        val dotNetCliPath = getTestModel().getDotNetCliPathOnShell.sync(Unit, defaultTimeout)
        logger.info(".Net Core Cli path = $dotNetCliPath")
        return dotNetCliPath
    }

    //endregion

    //region layers

    @TestOnly
    fun resetSettingsLayer(enablePersonalSolutionSettings: Boolean = false) {
        assertSessionReady()
        if (ProtocolManager.isResharperBackendDisabled()) return

        // True selects the personal solution layer, logged as "Personal Solution"; false is logged
        // as "None".
        getTestModel().resetSettingsLayer.sync(enablePersonalSolutionSettings, defaultTimeout)
        logger.info("Set settings layer to level: '${if (enablePersonalSolutionSettings) "Personal Solution" else "None"}'")
    }
    //endregion

}
