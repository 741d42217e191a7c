package com.jetbrains.cidr.execution.appExtensions

import com.intellij.ui.mac.foundation.Foundation
import com.intellij.ui.mac.foundation.ID

/**
 * The app extensions to debug in a host application: their bundle ids and how they are debugged.
 */
data class AppExtensionsDebugInfo(
  val extensionBundleIds: List<String>,
  val debugMode: ApplicationExtensionDebugMode,
) {
  /**
   * The dictionary the device service takes: the bundle ids as an array of strings and the debug mode id.
   */
  fun toObjcObject(): ID = Foundation.createDict(
    arrayOf("extensionBundleIds", "debugMode"),
    arrayOf(extensionBundleIds.map { Foundation.nsString(it) }, Foundation.nsString(debugMode.id)),
  )
}
