/*
 * Holds state shared by every handler instance: the logger, the backend request description and
 * the time of the last backend dump request.
 */
@file:JvmName("RiderAsyncEditorActionHandlerKt")

package com.jetbrains.rider.editorActions

import com.intellij.openapi.diagnostic.Logger
import java.util.concurrent.atomic.AtomicLong

internal val logger: Logger by lazy { Logger.getInstance(RiderCallEditorActionRequestFactory::class.java) }
internal val requestDescription by lazy { "${RiderAsyncEditorActionHandler::class.simpleName}::withTimeout" }

/**
 * Starting at 0 means the first backend request is never throttled, because now minus 0 far
 * exceeds ten minutes.
 */
internal val lastBackendThreadDumpsReportTime = AtomicLong(0L)
