/*
 * Looks up localized diagnostics texts by key in the named resource bundle and formats any
 * parameters into them.
 */
package com.jetbrains.rider.diagnostics

import com.intellij.DynamicBundle
import org.jetbrains.annotations.NonNls
import org.jetbrains.annotations.PropertyKey

@NonNls
private const val BUNDLE = "messages.RdClientDotNetDiagnosticsBundle"

object RdClientDotNetDiagnosticsBundle : DynamicBundle(RdClientDotNetDiagnosticsBundle::class.java, BUNDLE) {
  @JvmStatic
  fun message(@PropertyKey(resourceBundle = BUNDLE) key: String, vararg params: Any?): String = getMessage(key, *params)
}
