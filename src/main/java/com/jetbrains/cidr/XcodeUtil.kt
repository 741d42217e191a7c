/*
 * Runs xcode-select -print-path to find the selected Xcode directory and returns it as a File, or
 * null. A timeout, any stderr text and empty output each raise an ExecutionException, which is
 * caught, logged at info level and turned into null.
 */
package com.jetbrains.cidr

import com.intellij.execution.ExecutionException
import com.intellij.execution.configurations.GeneralCommandLine
import com.intellij.execution.process.CapturingProcessHandler
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.vfs.CharsetToolkit
import java.io.File

object XcodeUtil {
  @JvmStatic
  fun getXcodeSelect(): File? {
    val commandLine = GeneralCommandLine()
      .withExePath("xcode-select")
      .withParameters("-print-path")
      .withCharset(CharsetToolkit.getDefaultSystemCharset())
    return try {
      val handler = CapturingProcessHandler(commandLine)
      // Waits at most 1000 milliseconds for the process to finish.
      val output = handler.runProcess(1000)
      if (output.isTimeout) {
        throw ExecutionException("xcode-select timed out")
      }
      var standardError = output.stderr
      standardError = standardError.trim()
      // Any non-blank stderr counts as failure, even if stdout also holds a path.
      if (!standardError.isEmpty()) {
        throw ExecutionException(standardError)
      }
      var standardOutput = output.stdout
      standardOutput = standardOutput.trim()
      if (standardOutput.isEmpty() || standardOutput.isBlank()) {
        throw ExecutionException("xcode-select returned an empty path")
      }
      File(standardOutput)
    }
    catch (e: ExecutionException) {
      Logger.getInstance(XcodeUtil::class.java).info("Cannot determine default Xcode version: " + e.message)
      null
    }
  }
}
