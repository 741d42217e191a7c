/*
 * Collects thread stack traces of a .NET process by pid into a timestamped file in a dump
 * directory. When the registry flag is on, the OS is not Windows on Arm64 and an application
 * exists, the work goes to the ClrWorkerHost service. Otherwise a bundled worker executable is
 * started with pid, timeout and output-path arguments, and a result is returned only if it exits
 * with code zero. An IO dispatcher limited to one task at a time, its Rd scheduler and a logger
 * are shared here.
 */
@file:JvmName("ClrWorkerHostKt")

package com.jetbrains.rider.clrmd

import com.intellij.openapi.components.serviceAsync
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.util.registry.Registry
import com.intellij.util.io.awaitExit
import com.intellij.util.io.readLineAsync
import com.intellij.util.system.CpuArch
import com.intellij.util.system.OS
import com.jetbrains.rd.platform.diagnostics.ThreadDumpResult
import com.jetbrains.rd.platform.util.getApplicationOrNull
import com.jetbrains.rd.util.threading.asRdScheduler
import com.jetbrains.rider.RiderEnvironment
import java.io.File
import java.lang.invoke.MethodHandles
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Windows on Arm64 is excluded here, matching the refusal in startClrStackWorker.
 */
private fun isWorkerEnabled() =
  Registry.`is`("dotnet.clr.stack.use.worker") &&
  (OS.CURRENT != OS.Windows || !CpuArch.isArm64())

internal fun getStackTraceTimeout() =
  Registry.intValue("dotnet.clr.stack.timeout", 5000)
  
internal fun getThrottlingTimeout() =
  Registry.intValue("dotnet.clr.stack.throttling.timeout", 10000)

internal suspend fun collectStackTraces(pid: Long, customDumpDir: File?): ThreadDumpResult? {
    val dumpDir = customDumpDir ?: RiderEnvironment.backendThreadDumpDir
    if (isWorkerEnabled()) {
      // With no application, control falls through to the external-process path below.
      getApplicationOrNull()?.let { application ->
        val worker = application.serviceAsync<ClrWorkerHost>()
        return worker.collectStackTraces(pid, dumpDir)
      }
    }
    return collectStackTracesExec(pid, dumpDir)
}

@OptIn(ExperimentalCoroutinesApi::class)
internal val dispatcher = Dispatchers.IO.limitedParallelism(1)

internal val scheduler = dispatcher.asRdScheduler

internal val logger = Logger.getInstance(MethodHandles.lookup().lookupClass())

internal suspend fun collectStackTracesExec(pid: Long, dumpDir: File): ThreadDumpResult? {
  val dumpFile = getDumpFileName(pid, dumpDir)
  val args = mutableListOf("--pid=$pid", "--timeout=${getStackTraceTimeout()}", "--save-to=${dumpFile.absolutePath}", "--suspend")

  // NonCancellable makes a cancelled caller still wait for the process and drain its output.
  return withContext(NonCancellable) {
    val process = startClrStackWorker(args)
    // A null process means the platform is unsupported, so no result is returned.
    process ?: return@withContext null

    val stdout = StringBuilder()
    val stderr = StringBuilder()
    // Both streams are read concurrently so the child cannot stall on a full pipe; the scope
    // finishes only after both readers reach end of stream and the process exits.
    val code = coroutineScope {
      launch {
        while (true) {
          val line = process.inputReader().readLineAsync() ?: break
          stdout.appendLine(line)
        }
      }
      launch {
        while (true) {
          val line = process.errorReader().readLineAsync() ?: break
          stderr.appendLine(line)
        }
      }
      process.awaitExit()
    }


    // Any nonzero code discards the dump file and logs both captured streams.
    if (code != 0) {
      logger.warn("ClrStack exited with an error code: $code.\nOutput:\n$stdout,\nError:\n$stderr")
      return@withContext null
    }

    logger.info("ClrStack: ${args.joinToString()} finished successfully")
    ThreadDumpResult(dumpFile)
  }
}

fun getDumpFileName(pid: Long, dumpDir: File): File {
    // Millisecond precision keeps repeated dumps of one pid distinct; mkdirs creates a missing
    // dump directory.
    val timeMarker = LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd_HH-mm-ss.SSS"))
    return File(dumpDir, "${pid}_$timeMarker.txt")
      .also { it.parentFile.mkdirs() }
}

/**
 * customize runs on the builder just before start, letting callers adjust it.
 */
fun startClrStackWorker(args: List<String>, customize: ProcessBuilder.() -> Unit = {}): Process? {
  if (OS.CURRENT == OS.Windows && CpuArch.isArm64()) {
    logger.info("It's impossible to get dumps, because ClrMD doesn't support Windows Arm.")
    return null
  }

  val exe = RiderEnvironment
        .getBundledFile("JetBrains.ClrStack.Worker.exe")
        .absolutePath

  val processBuilder = RiderEnvironment.createProcessBuilderForAssembly(exe, *args.toTypedArray())
  processBuilder.customize()

  logger.info("start clrStack process: ${args.joinToString()}")
  // ProcessBuilder.start throws IOException if the executable cannot be launched.
  val process = processBuilder.start()
  return process
}
