package com.jetbrains.rider.ea.authorization.token

import com.sun.net.httpserver.HttpExchange
import org.jetbrains.ide.HttpRequestHandler

/**
 * The sign-in page sends the browser back to the built-in server (the responsePort that authorizeViaBrowser gave it)
 * with the state and a refresh token; the token goes to the sign-in waiting under that state.
 */
class RiderAuthorizationCallbackHandler : HttpRequestHandler() {
  override fun process(path: String, parameters: Map<String, String>, exchange: HttpExchange): Boolean {
    if (path != "/authorized") return false
    val request = parameters["state"]?.let { RiderAuthorizationHost.getInstance().requests.remove(it) }
    val refreshToken = parameters["refresh_token"]
    if (request == null || refreshToken.isNullOrEmpty()) {
      send(exchange, 400, "<html><body>No sign-in is waiting for this answer.</body></html>")
    }
    else {
      request.setResult(refreshToken)
      send(exchange, 200, "<html><body>Signed in. You can close this page.</body></html>")
    }
    return true
  }
}
