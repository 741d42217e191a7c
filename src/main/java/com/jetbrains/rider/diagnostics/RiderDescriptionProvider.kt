/*
 * Produces a one-line runtime description. It returns the runtime the backend reports when that
 * can be read, and otherwise the frontend's runtime kind followed by "(backend unavailable)".
 */
package com.jetbrains.rider.diagnostics

import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.util.SystemInfo
import com.intellij.util.application
import com.jetbrains.rider.NetCoreUtil
import com.jetbrains.rider.model.rdShellModel
import com.jetbrains.rider.protocol.IProtocolHostWithBackend
import com.jetbrains.rider.protocol.protocolManager

object RiderDescriptionProvider {
    fun getDescription(): String = readBackendRuntime() ?: "$frontendClrInfo (backend unavailable)"

    /**
     * Evaluated once, when the object is initialized: .NET when the frontend runs on .NET Core,
     * otherwise .NET Framework on Windows and Mono elsewhere.
     */
    private val frontendClrInfo = when {
        NetCoreUtil.runOnNetCore() -> ".NET"
        SystemInfo.isWindows -> ".NET Framework"
        else -> "Mono"
    }

    /**
     * Takes the first protocol host, casts it to a host with a backend, and follows protocol,
     * shell model and backendRuntime to its current value. Any null link yields null, and any
     * exception, including a failed cast, is logged as an error and also yields null.
     */
    private fun readBackendRuntime(): String? = runCatching {
        (application
            .protocolManager
            .protocolHostsFlow
            .firstOrNull() as IProtocolHostWithBackend?)
            ?.protocol
            ?.rdShellModel
            ?.backendRuntime
            ?.valueOrNull
    }.onFailure {
        Logger.getInstance(RiderDescriptionProvider::class.java).error(it)
    }.getOrNull()
}
