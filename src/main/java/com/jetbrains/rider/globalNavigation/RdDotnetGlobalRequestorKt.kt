/*
 * Holds the logger used for debug output from global requestor fetches.
 */
@file:JvmName("RdDotnetGlobalRequestorKt")

package com.jetbrains.rider.globalNavigation

import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.diagnostic.logger

internal val requestorLog: Logger = logger<RdDotnetGlobalRequestor>()
