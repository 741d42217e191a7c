// Stand-in for the host platform's check that work runs under the client it belongs to.
package com.intellij.codeWithMe

import com.intellij.openapi.diagnostic.Logger

/** Logs an error when the current client is not [clientId]; the local id and the ids treated as local are one client. */
fun assertClientIdConsistency(clientId: ClientId?, where: String) {
  val current = ClientId.current
  if (clientId != null && current != clientId && !(with(ClientId) { current.isLocal && clientId.isLocal })) {
    Logger.getInstance("#com.intellij.codeWithMe.ClientId").error("$where runs under $current instead of $clientId")
  }
}
