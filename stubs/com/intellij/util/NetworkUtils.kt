// Stand-in for the host platform's NetworkUtils: a free local TCP port.
package com.intellij.util

import java.io.IOException
import java.net.InetAddress
import java.net.ServerSocket

object NetworkUtils {
  /** The first port from [basePort] up that can be bound on the loopback address, or any free one when none below 65536 can. */
  @JvmStatic
  fun findFreePort(basePort: Int): Int {
    for (port in basePort.coerceAtLeast(1)..65535) {
      try {
        ServerSocket(port, 0, InetAddress.getLoopbackAddress()).use { return port }
      }
      catch (ignored: IOException) {
      }
    }
    return ServerSocket(0, 0, InetAddress.getLoopbackAddress()).use { it.localPort }
  }
}
