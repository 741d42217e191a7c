package com.jetbrains.rider.utils

import com.intellij.openapi.diagnostic.Logger

/**
 * Watches a blocking download or unpacking: asked whether to stop, told of the progress (units done out of a
 * total), and the log it writes to, if any.
 */
interface DownloadStatusHandler {
  val isCancelled: Boolean
  val logger: Logger?

  fun reportProgress(total: Long, current: Long)
}

/**
 * Watches a suspending download or unpacking: asked whether to stop and for the text shown at each step.
 */
interface DownloadStatusHandlerSus {
  val logger: Logger?

  fun isCancelled(): Boolean

  fun getProgressText(total: Long, current: Long): String
}

/** A connection to the server failed or answered other than expected. */
class ConnectionException : Exception {
  constructor(message: String) : super(message)
  constructor(cause: Throwable) : super(cause)
}

/** The size of a download could not be learnt from the server. */
class FetchUrlSizeException(cause: Throwable) : Exception(cause)
