package com.jetbrains.rider.ea.authorization.token

import com.intellij.ide.BrowserUtil
import kotlinx.coroutines.CoroutineScope
import java.net.URL

/** Opens the sign-in page in the browser; the page calls back to the built-in server with the state. */
internal class RiderAuthorizationHostAuthorizeViaBrowserClosure2(private val url: URL) : suspend (CoroutineScope) -> Unit {
  override suspend fun invoke(scope: CoroutineScope) {
    BrowserUtil.browse(url.toString())
  }
}
