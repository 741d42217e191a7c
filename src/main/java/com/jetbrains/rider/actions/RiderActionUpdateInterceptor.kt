package com.jetbrains.rider.actions

import com.intellij.openapi.diagnostic.Logger

/**
 * Logger for RiderActionUpdateInterceptor.
 */
private val logger = Logger.getInstance(RiderActionUpdateInterceptor::class.java)
