package com.jetbrains.rider.actions

import com.intellij.openapi.diagnostic.Logger

/**
 * One logger shared by every file in this package, named after the registrar class.
 */
internal val logger = Logger.getInstance(RiderBackendOverridesRegistrar::class.java)
