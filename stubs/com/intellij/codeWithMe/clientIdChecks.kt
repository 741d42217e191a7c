// Stand-in for the host platform's check that work runs under the client it belongs to.
package com.intellij.codeWithMe

import com.intellij.openapi.diagnostic.Logger

/** Logs an error when the current client is not [clientId]. */
fun assertClientIdConsistency(clientId: ClientId?, where: String) {
  val current = ClientId.current
  if (clientId != null && current != clientId) {
    Logger.getInstance("#com.intellij.codeWithMe.ClientId").error("$where runs under $current instead of $clientId")
  }
}
