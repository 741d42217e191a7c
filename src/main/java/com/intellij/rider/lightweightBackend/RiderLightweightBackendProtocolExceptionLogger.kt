/*
 * Logs protocol exceptions from the lightweight backend's app session with a fixed prefix: at warn
 * level in unit-test mode and at error level otherwise. When the lightweight backend is disabled,
 * or the session is any other session, logging falls through to the default frontend logger
 * unchanged.
 */
package com.intellij.rider.lightweightBackend

import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.client.ClientAppSession
import com.intellij.openapi.diagnostic.Attachment
import com.intellij.openapi.diagnostic.Logger
import com.jetbrains.rdclient.protocol.DefaultFrontendProtocolExceptionLogger

class RiderLightweightBackendProtocolExceptionLogger(val session: ClientAppSession) : DefaultFrontendProtocolExceptionLogger() {
  companion object {
    private const val prefix = "[LightweightBackend]"
  }

  override fun logException(logger: Logger, logMessage: String, backendException: Throwable, vararg attachments: Attachment) {
    // Both conditions must hold; if either fails, the call is delegated to the superclass with its
    // original arguments.
    if (isLightweightBackendEnabled() && session.isLightweightBackendAppSession) {
      val isUnitTestMode = ApplicationManager.getApplication().isUnitTestMode
      if (attachments.isEmpty()) {
        val message = "$prefix $logMessage"
        if (isUnitTestMode) {
          logger.warn(message, backendException)
        }
        else {
          logger.error(message, backendException)
        }
      }
      else {
        // With attachments, the exception's own message replaces logMessage, which is used only
        // when that message is null; for example, a message of "timeout" gives
        // "[LightweightBackend] timeout".
        val message = "$prefix ${backendException.message ?: logMessage}"
        if (isUnitTestMode) {
          // In unit-test mode, the attachments are not passed on, because warn is called without
          // them.
          logger.warn(message, backendException)
        }
        else {
          logger.error(message, backendException, *attachments)
        }
      }
    }
    else {
      super.logException(logger, logMessage, backendException, *attachments)
    }
  }
}
