/*
 * Wraps an Objective-C app-info object reached through Foundation, reading its bundle path, id,
 * display name and hidden flag once at construction; create returns null for a nil handle.
 */
package com.jetbrains.cidr.execution.deviceSupport

import com.intellij.ui.mac.foundation.Foundation
import com.intellij.ui.mac.foundation.ID
import org.jetbrains.annotations.NonNls

class JBAppInfo private constructor(appInfoId: ID) {
  /**
   * The !! throws NullPointerException when the property yields null, so construction fails
   * instead of holding nulls.
   */
  val bundlePath: String = readStringProperty(appInfoId, "bundlePath")!!
  val bundleId: String = readStringProperty(appInfoId, "bundleID")!!
  val bundleDisplayName: String = readStringProperty(appInfoId, "bundleDisplayName")!!
  val isHidden: Boolean = Foundation.invoke(appInfoId, "isHidden").booleanValue()

  private fun readStringProperty(appInfoId: ID, @NonNls objcPropertyName: String): String? {
    // Converts the returned object to a Kotlin string via UTF-8.
    return Foundation.toStringViaUTF8(Foundation.invoke(appInfoId, objcPropertyName))
  }

  companion object {
    @JvmStatic
    fun create(appInfoId: ID): JBAppInfo? {
      return if (appInfoId != ID.NIL) JBAppInfo(appInfoId) else null
    }
  }
}
