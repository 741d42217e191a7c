// Stand-in for the RPC platform layer's user data kept for a lifetime.
package com.jetbrains.rd.platform.util

import com.intellij.openapi.util.Key
import com.intellij.openapi.util.UserDataHolder
import com.jetbrains.rd.util.lifetime.Lifetime

/** Puts [value] under [key] until [lifetime] ends, then clears it. */
fun <T> UserDataHolder.putUserData(lifetime: Lifetime, key: Key<T>, value: T) {
  putUserData(key, value)
  lifetime.onTermination { putUserData(key, null) }
}
