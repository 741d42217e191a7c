/*
 * Looks up localized texts for the inspection views by key from the
 * RdClientDotNetInspectionsBundle properties resource, filling in any parameters.
 */
package com.jetbrains.rider.inspections

import com.intellij.DynamicBundle
import org.jetbrains.annotations.NonNls
import org.jetbrains.annotations.PropertyKey

@NonNls
private const val BUNDLE = "messages.RdClientDotNetInspectionsBundle"

/** Texts of the inspection results views. */
object RdClientDotNetInspectionsBundle : DynamicBundle(RdClientDotNetInspectionsBundle::class.java, BUNDLE) {
  /**
   * JvmStatic lets Java callers use message without going through INSTANCE.
   */
  @JvmStatic
  fun message(@PropertyKey(resourceBundle = BUNDLE) key: String, vararg params: Any?): String = getMessage(key, *params)
}
