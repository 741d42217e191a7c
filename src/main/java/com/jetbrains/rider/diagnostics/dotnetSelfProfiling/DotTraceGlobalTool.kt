/*
 * Manages the dotnet tool package through the .NET CLI: installs, uninstalls, reads the installed
 * version and builds a command line to run it. Each method starts a new CLI process and suspends
 * until its result arrives; nothing is cached between calls. Failures come back as false or null
 * rather than exceptions.
 */
package com.jetbrains.rider.diagnostics.dotnetSelfProfiling

import com.intellij.execution.configurations.GeneralCommandLine
import com.intellij.execution.processTools.getBareExecutionResult
import com.intellij.openapi.diagnostic.thisLogger
import com.intellij.openapi.util.NlsSafe
import com.jetbrains.rider.NetCoreRuntime

object DotTraceGlobalTool {
  /**
   * Passed to install, uninstall and list, and matched as a line prefix in list output; the fixed
   * offset in getInstalledVersion relies on its length.
   */
  private const val packageId = "jetbrains.dottrace.globaltools"

  suspend fun install(): Boolean {
    val cliPath = NetCoreRuntime.cliPath.value
    // Create a tool manifest before installing the tool
    val initManifestProcess = GeneralCommandLine(cliPath, "new", "tool-manifest")
      .createProcess()
    // The manifest step's exit code is never checked, so only the install exit code decides the
    // result.
    initManifestProcess.getBareExecutionResult()

    // Now we can install the global tool
    val installProcess = GeneralCommandLine(cliPath, "tool", "install", packageId)
      .createProcess()
    val installResult = installProcess.getBareExecutionResult()
    val exitCode = installResult.exitCode
    // A nonzero exit logs stderr and returns false.
    if (exitCode != 0) {
      thisLogger().error("Can't install dotTrace global tool: ${installResult.stdErr.decodeToString()}")
      return false
    }
    return true
  }

  suspend fun uninstall(): Boolean {
    val cliPath = NetCoreRuntime.cliPath.value
    val installProcess = GeneralCommandLine(cliPath, "tool", "uninstall", packageId)
      .createProcess()
    val installResult = installProcess.getBareExecutionResult()
    val exitCode = installResult.exitCode
    if (exitCode != 0) {
      thisLogger().error("Can't uninstall dotTrace global tool: ${installResult.stdErr.decodeToString()}")
      return false
    }

    return true
  }

  @NlsSafe
  suspend fun getInstalledVersion(): String? {
    val cliPath = NetCoreRuntime.cliPath.value
    val installProcess = GeneralCommandLine(cliPath, "tool", "list", packageId)
      .createProcess()
    val installResult = installProcess.getBareExecutionResult()
    val exitCode = installResult.exitCode
    // A failed listing returns null, just as a missing package line does.
    if (exitCode != 0) {
      return null
    }

    val versionText = installResult.stdOut.decodeToString()
    // For a line like the id followed by "  1.2.3  dottrace", the steps below yield "1.2.3".
    val packageLine = versionText.lineSequence().find { it.startsWith(packageId) } ?: return null
    // Skip past the 30 character package id
    val trimmed = packageLine.subSequence(30, packageLine.length).trimStart()
    // Then split at the first whitespace
    val installedVersion = trimmed.takeWhile { !it.isWhitespace() }
    return installedVersion.toString()
  }

  fun createCommandLine(): GeneralCommandLine {
    // Holds only the CLI path and "dottrace"; callers add any further arguments.
    return GeneralCommandLine(NetCoreRuntime.cliPath.value, "dottrace")
  }
}
