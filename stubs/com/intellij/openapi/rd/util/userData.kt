// Stand-in for the host platform's userData delegate: a property kept in a user-data holder under a key named after it.
package com.intellij.openapi.rd.util

import com.intellij.openapi.util.Key
import com.intellij.openapi.util.UserDataHolder
import java.util.concurrent.ConcurrentHashMap
import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KProperty

private val userDataKeys = ConcurrentHashMap<String, Key<Any>>()

@Suppress("UNCHECKED_CAST")
private fun <T> keyOf(property: KProperty<*>): Key<T> = userDataKeys.computeIfAbsent("userData." + property.name) { Key.create(it) } as Key<T>

fun <R : UserDataHolder, T> userData(): ReadWriteProperty<R, T?> = object : ReadWriteProperty<R, T?> {
  override fun getValue(thisRef: R, property: KProperty<*>): T? = thisRef.getUserData(keyOf<T>(property))

  override fun setValue(thisRef: R, property: KProperty<*>, value: T?) = thisRef.putUserData(keyOf<T>(property), value)
}

/** A property kept in a user-data holder under [key]. */
fun <R : UserDataHolder, T> userData(key: Key<T>): ReadWriteProperty<R, T?> = object : ReadWriteProperty<R, T?> {
  override fun getValue(thisRef: R, property: KProperty<*>): T? = thisRef.getUserData(key)

  override fun setValue(thisRef: R, property: KProperty<*>, value: T?) = thisRef.putUserData(key, value)
}
