// Stand-in for the host platform's built-in server: an HTTP server on loopback, started on first use, that
// pages opened in the browser call back to; the httpRequestHandler extensions answer them.
package org.jetbrains.ide

import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress

class BuiltInServerManager private constructor() {
  private val server: HttpServer by lazy {
    HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0).apply {
      executor = null
      createContext("/") { exchange ->
        val parameters = exchange.requestURI.rawQuery.orEmpty().split('&').filter { it.isNotEmpty() }
          .associate { java.net.URLDecoder.decode(it.substringBefore('='), Charsets.UTF_8) to java.net.URLDecoder.decode(it.substringAfter('=', ""), Charsets.UTF_8) }
        if (HttpRequestHandler.EP_NAME.extensionList.none { it.process(exchange.requestURI.path, parameters, exchange) }) HttpRequestHandler.send(exchange, 404, "Not found")
      }
      start()
    }
  }

  val port: Int get() = server.address.port

  companion object {
    private val manager by lazy { BuiltInServerManager() }

    @JvmStatic
    fun getInstance(): BuiltInServerManager = manager
  }
}
