package com.jetbrains.rider.run

import com.intellij.DynamicBundle
import org.jetbrains.annotations.NonNls
import org.jetbrains.annotations.PropertyKey

@NonNls
private const val BUNDLE = "messages.RiderRunBundle"

/**
 * Messages of running and debugging: devices, simulators and their setup problems.
 */
object RiderRunBundle : DynamicBundle(RiderRunBundle::class.java, BUNDLE) {
  @JvmStatic
  fun message(@PropertyKey(resourceBundle = BUNDLE) key: String, vararg params: Any?): String = getMessage(key, *params)
}
