// Stand-in for the host platform's built-in server: an HTTP server on loopback, started on first use, that
// pages opened in the browser call back to (no handlers are registered in this host).
package org.jetbrains.ide

import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress

class BuiltInServerManager private constructor() {
  private val server: HttpServer by lazy {
    HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0).apply {
      executor = null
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
