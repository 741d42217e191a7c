/*
 * Resolves message keys against the messages.RiderMultiPlatformBundle resource bundle and fills in
 * the given parameters.
 */
package com.jetbrains.rider.multiPlatform

import com.intellij.DynamicBundle
import org.jetbrains.annotations.NonNls
import org.jetbrains.annotations.PropertyKey

@NonNls
private const val BUNDLE = "messages.RiderMultiPlatformBundle"

/**
 * Messages of the mobile (iOS, Mac) run targets.
 */
object RiderMultiPlatformBundle : DynamicBundle(RiderMultiPlatformBundle::class.java, BUNDLE) {
  /**
   * Lets Java callers write RiderMultiPlatformBundle.message without going through INSTANCE.
   */
  @JvmStatic
  fun message(@PropertyKey(resourceBundle = BUNDLE) key: String, vararg params: Any?): String = getMessage(key, *params)
}
