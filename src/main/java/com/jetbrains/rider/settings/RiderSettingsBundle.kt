/*
 * Looks up localized texts by key in the messages.RiderSettingsBundle resource bundle, through
 * DynamicBundle, filling params into each text.
 */
package com.jetbrains.rider.settings

import com.intellij.DynamicBundle
import org.jetbrains.annotations.NonNls
import org.jetbrains.annotations.PropertyKey

@NonNls
private const val BUNDLE = "messages.RiderSettingsBundle"

object RiderSettingsBundle : DynamicBundle(RiderSettingsBundle::class.java, BUNDLE) {
  /**
   * Lets Java code call message statically on RiderSettingsBundle.
   */
  @JvmStatic
  fun message(@PropertyKey(resourceBundle = BUNDLE) key: String, vararg params: Any?): String = getMessage(key, *params)
}
