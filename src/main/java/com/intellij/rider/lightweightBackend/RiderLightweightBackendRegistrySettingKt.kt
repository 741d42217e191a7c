/*
 * Decides whether the lightweight backend is active, reading the registry on every call.
 */
package com.intellij.rider.lightweightBackend

import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.util.registry.Registry
import com.jetbrains.rdclient.patches.isPatchEngineEnabled

private const val LIGHTWEIGHT_BACKEND_REGISTRY_SETTING = "lightweight.backend.enabled"
fun isLightweightBackendEnabled() : Boolean {
    // A missing registry key counts as disabled.
    val enabled = Registry.`is`(LIGHTWEIGHT_BACKEND_REGISTRY_SETTING, false)
    // Registry on but patch engine off yields false and logs the warning again on each call.
    if (enabled && !isPatchEngineEnabled()) {
        Logger.getInstance(ReSharperMultiBackendLauncher::class.java)
            .warn("PatchEngine is expected to be enabled when using lightweight backend. Lightweight backend will be disabled.")
        return false
    }
    return enabled
}
