/*
 * Suspending helper that calls JBDeviceFramework's invoke with a selector and returns ID.NIL for
 * null.
 */
package com.jetbrains.cidr.execution

import com.intellij.ui.mac.foundation.ID

import org.jetbrains.annotations.NonNls

suspend fun JBDeviceFramework.Companion.invokeBlocking(selector: @NonNls String, vararg args: Any): ID {
  return invoke(selector, arrayOf(*args)) ?: ID.NIL
}
