/*
 * Provides the module-wide logger used for the synchronizer's trace output.
 */
package com.jetbrains.rider.diagnostics

import com.intellij.openapi.diagnostic.Logger

internal val logger = Logger.getInstance(LogDebugCategorySynchronizer::class.java)
