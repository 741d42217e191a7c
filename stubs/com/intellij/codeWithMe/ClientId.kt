// Stand-in for the host platform's ClientId: which client (the local user, or a fake local id a protocol
// registers) the current code runs for, kept per thread and per coroutine.
package com.intellij.codeWithMe

import com.intellij.openapi.Disposable
import com.intellij.openapi.util.Disposer
import kotlinx.coroutines.ThreadContextElement
import java.util.concurrent.ConcurrentHashMap
import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext

data class ClientId(val value: String) {
  override fun toString() = "ClientId($value)"

  /** A coroutine context element that runs the coroutine under this client id. */
  fun asContextElement(): CoroutineContext = ClientIdContextElement(this)

  companion object {
    private val fakeLocalIds = ConcurrentHashMap.newKeySet<ClientId>()

    @JvmStatic
    val localId: ClientId = ClientId("Host")

    @JvmStatic
    val current: ClientId get() = currentOrNull ?: localId

    @JvmStatic
    val currentOrNull: ClientId? get() = currentClientId.get()

    @JvmStatic
    val isCurrentlyUnderLocalId: Boolean get() = current.isLocal

    @JvmStatic
    val ClientId.isLocal: Boolean get() = this == localId || this in fakeLocalIds

    /** Treats [clientId] as a local id until [disposable] is disposed. */
    @JvmStatic
    fun addFakeLocalId(clientId: ClientId, disposable: Disposable) {
      fakeLocalIds.add(clientId)
      Disposer.register(disposable) { fakeLocalIds.remove(clientId) }
    }

    @JvmStatic
    fun <T> withClientId(clientId: ClientId?, action: () -> T): T {
      val old = currentClientId.get()
      currentClientId.set(clientId)
      try {
        return action()
      }
      finally {
        currentClientId.set(old)
      }
    }

    @JvmStatic
    fun <T> withExplicitClientId(clientId: ClientId?, action: () -> T): T = withClientId(clientId, action)
  }
}

private class ClientIdContextElement(val clientId: ClientId) : AbstractCoroutineContextElement(Key), ThreadContextElement<ClientId?> {
  companion object Key : CoroutineContext.Key<ClientIdContextElement>

  override fun updateThreadContext(context: CoroutineContext): ClientId? {
    val old = ClientId.currentOrNull
    currentClientId.set(clientId)
    return old
  }

  override fun restoreThreadContext(context: CoroutineContext, oldState: ClientId?) = currentClientId.set(oldState)
}

private val currentClientId = ThreadLocal<ClientId?>()

/** The client id a coroutine context carries, or null when it carries none. */
val CoroutineContext.clientId: ClientId? get() = this[ClientIdContextElement]?.clientId
