// Stand-in for the host platform's lifetime-bound coroutine launchers that run on the UI thread.
package com.intellij.openapi.rd.util

import com.intellij.openapi.application.EDT
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.threading.coroutines.launch
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job

/** Launches [action] on the UI thread in a coroutine cancelled when this lifetime ends. */
fun Lifetime.launchOnUi(start: CoroutineStart = CoroutineStart.DEFAULT, action: suspend CoroutineScope.() -> Unit): Job =
  launch(Dispatchers.EDT, start, action)

/** Runs [action] on the UI thread. */
suspend fun <T> withUiContext(lifetime: Lifetime = Lifetime.Eternal, action: suspend CoroutineScope.() -> T): T =
  kotlinx.coroutines.withContext(Dispatchers.EDT, action)

/** Runs [action] off the UI thread. */
suspend fun <T> withBackgroundContext(action: suspend CoroutineScope.() -> T): T = kotlinx.coroutines.withContext(Dispatchers.Default, action)

/** The host's application-wide coroutine scope for protocol-bound work. */
class RdCoroutineHost private constructor() : CoroutineScope {
  override val coroutineContext = kotlinx.coroutines.SupervisorJob() + Dispatchers.Default

  companion object {
    val instance: RdCoroutineHost = RdCoroutineHost()
  }
}

/** Launches [action] off the UI thread in a coroutine cancelled when this lifetime ends. */
fun Lifetime.launchBackground(start: CoroutineStart = CoroutineStart.DEFAULT, action: suspend CoroutineScope.() -> Unit): Job =
  launch(Dispatchers.Default, start, action)

/** Launches [action] on the IO dispatcher in a coroutine cancelled when this lifetime ends. */
fun Lifetime.launchIOBackground(start: CoroutineStart = CoroutineStart.DEFAULT, action: suspend CoroutineScope.() -> Unit): Job =
  launch(Dispatchers.IO, start, action)
