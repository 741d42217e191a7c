// Stand-in for the RPC platform layer's userData delegate with an initializer, and its message-bus subscription for a lifetime.
package com.jetbrains.rd.platform.util

import com.intellij.openapi.util.Key
import com.intellij.openapi.util.UserDataHolder
import com.intellij.util.messages.MessageBus
import com.intellij.util.messages.Topic
import com.jetbrains.rd.util.lifetime.Lifetime
import java.util.concurrent.ConcurrentHashMap
import kotlin.properties.ReadOnlyProperty
import kotlin.reflect.KProperty

private val initKeys = ConcurrentHashMap<String, Key<Any>>()

/** A value kept in the holder's user data, made by [init] on first read. */
@Suppress("UNCHECKED_CAST")
fun <R : UserDataHolder, T : Any> userData(init: (R) -> T): ReadOnlyProperty<R, T> = object : ReadOnlyProperty<R, T> {
  override fun getValue(thisRef: R, property: KProperty<*>): T {
    val key = initKeys.computeIfAbsent("userData.init." + property.name) { Key.create(it) } as Key<T>
    synchronized(thisRef) {
      return thisRef.getUserData(key) ?: init(thisRef).also { thisRef.putUserData(key, it) }
    }
  }
}

/** Subscribes [handler] to [topic] until [lifetime] ends. */
fun <L : Any> MessageBus.subscribe(lifetime: Lifetime, topic: Topic<L>, handler: L) {
  val connection = connect()
  connection.subscribe(topic, handler)
  lifetime.onTermination { connection.disconnect() }
}
