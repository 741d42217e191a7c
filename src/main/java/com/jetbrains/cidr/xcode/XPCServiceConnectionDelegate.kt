package com.jetbrains.cidr.xcode

import com.intellij.ui.mac.foundation.ID

/**
 * Callbacks for a connection to an XPC service.
 */
interface XPCServiceConnectionDelegate {
  /**
   * Called after an attempt to connect to the service.
   *
   * @param connected the result of the connection attempt
   */
  fun afterConnectAttempt(connected: Boolean)

  /**
   * Returns an object representing the interface for messages that will be sent
   *
   * @return the interface object
   */
  fun getRemoteObjectInterface(): ID

  /**
   * Handles an error of the connection.
   *
   * @param error the error
   */
  fun onError(error: XPCServiceConnectionError)

  /**
   * Handles the disconnection event, which got called from the service's process listener.
   */
  fun onDisconnect()
}
