package com.jetbrains.rider.ea

import com.intellij.openapi.application.ApplicationInfo
import com.intellij.openapi.application.ApplicationNamesInfo
import com.intellij.openapi.project.Project

/** The environment a bug report comes from: product and build, runtime, OS and the open solution. */
internal fun buildDescription(project: Project): String {
  val appInfo = ApplicationInfo.getInstance()
  return buildString {
    appendLine("${ApplicationNamesInfo.getInstance().productName} ${appInfo.fullVersion}")
    appendLine("Build #${appInfo.build}")
    appendLine("Runtime version: ${System.getProperty("java.runtime.version")} ${System.getProperty("os.arch")}")
    appendLine("${System.getProperty("os.name")} ${System.getProperty("os.version")}")
    append("Solution: ${project.name}")
  }
}
