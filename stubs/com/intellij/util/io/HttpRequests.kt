// Stand-in for the host platform's HttpRequests: opens a URL connection and hands it to the caller.
package com.intellij.util.io

import java.net.URI
import java.net.URLConnection

object HttpRequests {
  interface Request {
    val connection: URLConnection
    val inputStream: java.io.InputStream get() = connection.getInputStream()
  }

  class RequestBuilder internal constructor(private val url: String) {
    fun <T> connect(processor: (Request) -> T): T {
      val opened = URI(url).toURL().openConnection()
      opened.connectTimeout = 30_000
      opened.readTimeout = 60_000
      return processor(object : Request {
        override val connection: URLConnection = opened
      })
    }
  }

  @JvmStatic
  fun request(url: String): RequestBuilder = RequestBuilder(url)
}
