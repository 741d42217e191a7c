/*
 * Builds a troubleshooting text block listing the installed Xcode version, tool version and
 * application path, one per line.
 */
package com.jetbrains.rider.macos

import com.intellij.openapi.project.Project
import com.intellij.troubleshooting.TroubleInfoCollector
import com.jetbrains.cidr.xcode.Xcode

class XcodeTroubleInfoCollector : TroubleInfoCollector {
  override fun collectInfo(project: Project): String {
    val result = StringBuilder()
    val xcode = Xcode.getInstance()
    // When no Xcode is installed, an empty string is returned.
    if (xcode.isInstalled) {
      result.append("XCode-select version: ${xcode.versionString}").append('\n')
      result.append("XCode-select tool version: ${xcode.toolVersion.versionString}").append('\n')
      result.append("XCode-select app path: ${xcode.applicationFilePath}").append('\n')
    }
    return result.toString()
  }
}
