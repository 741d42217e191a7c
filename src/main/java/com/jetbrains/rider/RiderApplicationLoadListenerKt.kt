package com.jetbrains.rider

import com.intellij.openapi.diagnostic.Logger

/**
 * Logs under the launcher class name, so these messages group with the backend launcher's output.
 */
internal val launcherLogger = Logger.getInstance(ReSharperBackendLauncher::class.java)
