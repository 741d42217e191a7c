/*
 * On application close, outside headless mode, writes three text files into the system caches
 * directory: plugin directories plus plugin descriptor, extra flags, and extra environment
 * variables, one entry per line. It also refreshes the cached locale value.
 */
package com.jetbrains.rider.protocol

import com.intellij.ide.AppLifecycleListener
import com.intellij.openapi.application.PathManager
import com.intellij.util.application
import java.io.File

class RiderEBSPluginCacheHandler: AppLifecycleListener {
  override fun appWillBeClosed(isRestart: Boolean) {
    if (!application.isHeadlessEnvironment) {

      writeCacheFiles()

    }
  }

  private fun writeCacheFiles() {
    val allDotNetBinDirectoriesAsSortedString = ReSharperProcess.getAllDotNetBinDirectoriesAsSortedString(ReSharperProcess.additionalInfo)
    val dotNetPluginsXmlDescriptor = ReSharperProcess.getDotNetPluginsXmlDescriptor(ReSharperProcess.additionalInfo)
    val extraFlags = ReSharperProcess.additionalInfo.extraFlags
    val extraEnvVars = ReSharperProcess.additionalInfo.extraEnvVars

    val cachesDir = File(PathManager.getSystemPath(), "caches")
    cachesDir.mkdirs()

    LocaleHelper.writeCachedLocaleValue()

    File(cachesDir, "rider_ebs_plugins.txt").apply {
      // The directories must fit on the first line, because the descriptor follows the first
      // newline. This assert only runs when JVM assertions are enabled.
      assert(allDotNetBinDirectoriesAsSortedString.indexOf('\n') == -1) { "Plugins dirs have newline in them: $allDotNetBinDirectoriesAsSortedString" }
      writeText(listOf(allDotNetBinDirectoriesAsSortedString, dotNetPluginsXmlDescriptor).joinToString("\n"))
    }
    File(cachesDir, "rider_ebs_flags.txt").apply {
      writeText(extraFlags.joinToString("\n"))
    }
    File(cachesDir, "rider_ebs_vars.txt").apply {
      // Each variable is written as key=value on its own line, and no variables yields an empty
      // file.
      writeText(extraEnvVars.asSequence().joinToString("\n") { "${it.key}=${it.value}" })
    }
  }
}
