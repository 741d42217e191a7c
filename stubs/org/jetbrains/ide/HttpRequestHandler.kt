// Stand-in for the host platform's HttpRequestHandler: the extension (com.intellij.httpRequestHandler) that answers requests to the built-in server.
package org.jetbrains.ide

import com.intellij.openapi.extensions.ExtensionPointName
import com.sun.net.httpserver.HttpExchange

abstract class HttpRequestHandler {
  /** Answers the request to [path] with its decoded query [parameters]; false when it is not this handler's. */
  abstract fun process(path: String, parameters: Map<String, String>, exchange: HttpExchange): Boolean

  companion object {
    @JvmField
    val EP_NAME = ExtensionPointName<HttpRequestHandler>("com.intellij.httpRequestHandler")

    /** Sends [status] with [text] as the page. */
    fun send(exchange: HttpExchange, status: Int, text: String) {
      val bytes = text.toByteArray()
      exchange.sendResponseHeaders(status, bytes.size.toLong())
      exchange.responseBody.use { it.write(bytes) }
    }
  }
}
