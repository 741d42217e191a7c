// Stand-in for the RPC platform layer's network helpers: an HTTP client with sensible time-outs that follows redirects.
package com.jetbrains.rd.platform.util

import java.net.http.HttpClient
import java.time.Duration

object NetworkUtils {
  fun createHttpClientWithGoodDefaults(): HttpClient = HttpClient.newBuilder()
    .connectTimeout(Duration.ofSeconds(30))
    .followRedirects(HttpClient.Redirect.NORMAL)
    .build()
}
