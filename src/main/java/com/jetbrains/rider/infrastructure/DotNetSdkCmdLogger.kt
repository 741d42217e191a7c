@file:JvmName("DotNetSdkCmdKt")

package com.jetbrains.rider.infrastructure

import com.intellij.openapi.diagnostic.logger

/**
 * File-level logger, keyed to DotNetSdkCmd so its output is grouped under that class's category.
 */
private val logger = logger<DotNetSdkCmd>()
