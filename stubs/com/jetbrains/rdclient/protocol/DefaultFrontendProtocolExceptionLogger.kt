// Stand-in for the client layer's logger of exceptions the backend reports over the protocol (a session service).
package com.jetbrains.rdclient.protocol

import com.intellij.openapi.diagnostic.Attachment
import com.intellij.openapi.diagnostic.Logger

open class DefaultFrontendProtocolExceptionLogger {
  open fun logException(logger: Logger, logMessage: String, backendException: Throwable, vararg attachments: Attachment) {
    logger.error(logMessage, backendException, *attachments)
  }
}
