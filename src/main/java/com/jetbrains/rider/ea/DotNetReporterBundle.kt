/*
 * Resolves the error reporter's localized texts by key and formats any parameters into them.
 */
package com.jetbrains.rider.ea

import com.intellij.DynamicBundle
import org.jetbrains.annotations.NonNls
import org.jetbrains.annotations.PropertyKey

@NonNls
private const val BUNDLE = "messages.DotNetReporterBundle"

object DotNetReporterBundle : DynamicBundle(DotNetReporterBundle::class.java, BUNDLE) {
  /**
   * Static, so Java code can call it directly.
   */
  @JvmStatic
  fun message(@PropertyKey(resourceBundle = BUNDLE) key: String, vararg params: Any?): String = getMessage(key, *params)
}
