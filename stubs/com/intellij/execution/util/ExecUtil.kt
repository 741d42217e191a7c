// Stand-in for the host platform's ExecUtil: runs a command line to its end and gives its output; wraps a command to run as administrator.
package com.intellij.execution.util

import com.intellij.execution.ExecutionException
import com.intellij.execution.configurations.GeneralCommandLine
import com.intellij.execution.process.CapturingProcessHandler
import com.intellij.execution.process.ProcessOutput
import com.intellij.openapi.util.SystemInfo

object ExecUtil {
  @JvmStatic
  @Throws(ExecutionException::class)
  fun execAndGetOutput(commandLine: GeneralCommandLine): ProcessOutput = CapturingProcessHandler(commandLine).runProcess()

  /** Waits at most [timeoutInMilliseconds]; the process is ended then. */
  @JvmStatic
  @Throws(ExecutionException::class)
  fun execAndGetOutput(commandLine: GeneralCommandLine, timeoutInMilliseconds: Int): ProcessOutput =
    CapturingProcessHandler(commandLine).runProcess(timeoutInMilliseconds, true)

  /** The command run with administrator rights, asking for them with [prompt]: osascript on macOS, sudo elsewhere. */
  @JvmStatic
  fun sudoCommand(commandLine: GeneralCommandLine, prompt: String): GeneralCommandLine {
    val command = commandLine.getCommandLineList(null)
    val sudo = if (SystemInfo.isMac) {
      val shell = command.joinToString(" ") { "'" + it.replace("'", "'\\''") + "'" }.replace("\\", "\\\\").replace("\"", "\\\"")
      GeneralCommandLine("osascript", "-e", "do shell script \"$shell\" with prompt \"${prompt.replace("\"", "\\\"")}\" with administrator privileges")
    }
    else GeneralCommandLine(listOf("sudo", "-p", "$prompt: ") + command)
    return sudo.withWorkDirectory(commandLine.workDirectory).withEnvironment(commandLine.environment)
  }
}
