/*
 * Declares the module-internal logger, named after RiderApplicationSpecialPathsProvider, that it
 * uses for its warning.
 */
package com.jetbrains.rider.diagnostics

import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.diagnostic.logger

internal val logger: Logger = logger<RiderApplicationSpecialPathsProvider>()
