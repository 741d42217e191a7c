/*
 * Logger shared by the error checker service, named after its implementation class.
 */
package com.jetbrains.rider.ai

import com.intellij.openapi.diagnostic.Logger

internal val logger = Logger.getInstance(RiderErrorCheckerServiceImpl::class.java)
