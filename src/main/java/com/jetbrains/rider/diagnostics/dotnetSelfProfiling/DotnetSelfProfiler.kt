/*
 * Runs the dotTrace and dotMemory command-line profilers against a .NET process and returns the
 * path of the snapshot they write. The companion resolves the tool directory and probing paths
 * once, builds `start`, `attach` or `get-snapshot` command lines, and its entry points create an
 * instance and call `runProfiling`. `runProfiling` records the pid in a shared set, so each
 * process can have only one session at a time, and then does the work on the IO dispatcher. For
 * memory snapshots, success means the profiler exited with code 0. For the other kinds,
 * `DotTraceProfilingSession` reads `##dotTrace[...]` service messages from the profiler's output
 * into deferreds, and `disconnectAndWait` sends commands back through the profiler's stdin.
 */
package com.jetbrains.rider.diagnostics.dotnetSelfProfiling

import com.intellij.execution.configurations.GeneralCommandLine
import com.intellij.execution.process.OSProcessHandler
import com.intellij.execution.process.ProcessEvent
import com.intellij.execution.process.ProcessListener
import com.intellij.ide.plugins.PluginManagerCore
import com.intellij.idea.AppMode
import com.intellij.openapi.application.PathManager
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.diagnostic.thisLogger
import com.intellij.openapi.util.Key
import com.intellij.openapi.util.SystemInfo
import com.intellij.openapi.util.io.FileUtil
import com.intellij.util.execution.ParametersListUtil
import com.intellij.util.io.createDirectories
import com.jetbrains.rdclient.util.idea.toIOFile
import com.jetbrains.rider.NetCoreRuntime
import com.jetbrains.rider.RiderEnvironment
import com.jetbrains.rider.diagnostics.ProfilerArgs
import com.jetbrains.rider.diagnostics.dotnetSelfProfiling.DotnetSelfProfiler.SnapshotKind.*
import java.nio.file.Path
import java.time.OffsetDateTime
import java.time.format.DateTimeFormatter
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CompletableJob
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.selects.select
import kotlinx.coroutines.withContext
import org.jetbrains.annotations.ApiStatus
import java.io.File

/**
 * WARNING: it's an internal API.
 */
@ApiStatus.Internal
class DotnetSelfProfiler private constructor(private val customDir: File? = null, internal val compressFile: Boolean = true) {
  companion object {

    internal val logger = Logger.getInstance(Companion::class.java)
    /**
     * Pids with an active session, shared by every instance. `runProfiling` adds a pid before it
     * starts and removes it in `finally`. A second request for the same pid sees `add` return
     * false and throws.
     */
    private val processesUnderProfiling = ConcurrentHashMap.newKeySet<Int>()
    /**
     * Set on every command line in `buildProfilerCommandLine`, with
     * `riderBackendProfilerAdditionalProbingPaths` as its value.
     */
    const val RIDER_BACKEND_PROFILER_ADDITIONAL_PROBING_PATHS_ENVIRONMENT_VARIABLE: String =
      "RIDER_BACKEND_PROFILER_ADDITIONAL_PROBING_PATHS"
    /**
     * Computed on first access and then kept for the JVM's lifetime, so later changes to the
     * customizer's location are not seen.
     */
    val defaultSelfProfilingToolLocation: File by lazy {
      resolveToolLocation()
    }
    /**
     * Customizer paths come first, then the collected directories, joined with ';'. If both lists
     * are empty, the value is an empty string.
     */
    val riderBackendProfilerAdditionalProbingPaths: String by lazy {
      (DotnetSelfProfilerPathsCustomizer.getAdditionalProbingPaths() + collectProbingDirectories()).joinToString(";")
    }

    // a customized location wins; otherwise the dev layout, the installed "tools/profiler" or the bundled bin dir
    private fun resolveToolLocation(): File {
      val customProfilerLocation = DotnetSelfProfilerPathsCustomizer.getCustomProfilerLocation()
      if (customProfilerLocation != null) {
        return customProfilerLocation
      }

      // This branch is the TeamCity build outside a Gradle test worker. It tries
      // out/bundle-profiler three levels above the home path, then falls back to the home path's
      // out/bundle-profiler without checking that it exists.
      return if (RiderEnvironment.isUnderTeamCity &&
                 System.getProperty("org.gradle.test.worker") == null) {
        val parent = toIOFile(PathManager.getHomePath()).parentFile.parentFile.parentFile
        val folder = parent.resolve("out").resolve("bundle-profiler")
        if (folder.isDirectory) {
          folder
        }
        else {
          toIOFile(PathManager.getHomePath()).resolve("out").resolve("bundle-profiler")
        }
      }
      else if (PluginManagerCore.isRunningFromSources() || AppMode.isRunningFromDevBuild()) {
        RiderEnvironment.getBundledBinDir()
      }
      else {
        toIOFile(PathManager.getHomePath()).resolve("tools").resolve("profiler")
      }
    }

    // the backend directory followed by the "DotFiles" directories of the plugins found in the source directory
    private fun collectProbingDirectories(): List<File> {
      val pluginsXmlPluginSourceDir: File
      if (RiderEnvironment.isUnderTeamCity &&
          System.getProperty("org.gradle.test.worker") == null) {
        var riderDevRoot = toIOFile(PathManager.getHomePath())
        if (AppMode.isRunningFromDevBuild()) {
          riderDevRoot = riderDevRoot.parentFile.parentFile.parentFile
        }
        val backendPartsSourceDir = riderDevRoot.resolve("out").resolve("rider").resolve("plugins-backend-parts")
        // On TeamCity, plugins-backend-parts is preferred, and classes/production is used only
        // when that directory is missing.
        pluginsXmlPluginSourceDir = if (backendPartsSourceDir.isDirectory) {
          backendPartsSourceDir
        }
        else {
          riderDevRoot = toIOFile(PathManager.getHomePath())
          if (AppMode.isRunningFromDevBuild()) riderDevRoot = riderDevRoot.parentFile.parentFile.parentFile
          riderDevRoot.resolve("out").resolve("rider").resolve("classes").resolve("production")
        }
      }
      else if (PluginManagerCore.isRunningFromSources() || AppMode.isRunningFromDevBuild()) {
        // Source and dev-build runs add nothing here, not even the backend directory, so only the
        // customizer's paths reach the environment variable.
        return emptyList()
      }
      else {
        pluginsXmlPluginSourceDir = toIOFile(PathManager.getPreInstalledPluginsPath())
      }

      val riderBackendDirectory = RiderEnvironment.riderBackendDirectory
      val result = mutableListOf(riderBackendDirectory)
      // `listFiles` returns null when the directory is missing or unreadable, and that case is
      // treated as having no plugins.
      for (pluginSourceDir in pluginsXmlPluginSourceDir.listFiles() ?: emptyArray()) {
        var probingPathDirectory: File? = pluginSourceDir.resolve("DotFiles")
        // A plugin without a DotFiles directory is skipped, and so is one whose DotFiles is the
        // backend directory itself, which is already the first entry.
        if (probingPathDirectory?.isDirectory != true || FileUtil.filesEqual(probingPathDirectory, riderBackendDirectory)) {
          probingPathDirectory = null
        }
        probingPathDirectory?.let { result.add(it) }
      }

      return result
    }

    /**
     * For example, Sampling resolves to `<tool location>/dottrace.exe`. The file is not checked
     * for existence here; `findProfilerExe` does that.
     */
    fun getProfiler(kind: SnapshotKind): File = defaultSelfProfilingToolLocation.resolve(kind.getExecutableName())

    private fun SnapshotKind.getExecutableName(): String =
      when (this) {
        Memory -> "dotMemory.exe"
        // All three non-memory kinds share one executable and differ only in the
        // `--profiling-type` argument.
        Sampling, Tracing, Timeline -> "dottrace.exe"
      }

    /**
     * True only between a successful `add` in `runProfiling` and its `finally` block.
     */
    fun isUnderProfiling(pid: Int) = processesUnderProfiling.contains(pid)

    suspend fun startSamplingProfiling(
      info: ProfiledProcessInfo,
      customDir: File? = null,
      compressFile: Boolean = true,
      action: suspend (ProfilingStatus) -> Unit
    ): File = startProfiling(info, ProfilerArgs(SnapshotKind.Sampling), customDir, compressFile, action)

    suspend fun startTimelineProfiling(
      info: ProfiledProcessInfo,
      customDir: File? = null,
      compressFile: Boolean = true,
      action: suspend (ProfilingStatus) -> Unit
    ): File = startProfiling(info, ProfilerArgs(SnapshotKind.Timeline), customDir, compressFile, action)

    suspend fun getMemorySnapshot(
      info: ProfiledProcessInfo,
      customDir: File? = null,
      compressFile: Boolean = true
    ): File = startProfiling(info, ProfilerArgs(SnapshotKind.Memory), customDir, compressFile, DotnetSelfProfilerCompanionGetMemorySnapshotClosure2())

    suspend fun startProfiling(
      info: ProfiledProcessInfo,
      args: ProfilerArgs,
      customDir: File? = null,
      compressFile: Boolean = true,
      action: suspend (ProfilingStatus) -> Unit
    ): File {
      // A fresh instance per call carries `customDir` and `compressFile` into snapshot path
      // preparation.
      val profiler = DotnetSelfProfiler(customDir,  compressFile)
      return profiler.runProfiling(args, info, action)
    }

    fun startUnderProfilerCommandLine(args: ProfilerArgs, snapshotDir: Path): GeneralCommandLine =
      buildProfilerCommandLine(args) { cmd ->
        val targetPathWithDate = snapshotDir.resolve("${args.kind} " + OffsetDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH-mm-ss")))
        val targetPath = targetPathWithDate.createDirectories()
        // Memory passes only a save directory. The other kinds pass the enum name as the profiling
        // type, for example `--profiling-type=Sampling`.
        if (args.kind == Memory) {
          cmd.withParameters("start", "--save-to-dir=$targetPath")
        }
        else {
          cmd.withParameters("start", "--profiling-type=${args.kind}", "--save-to=$targetPath")
          if (!SystemInfo.isWindows) {
            // `--framework=NetCore` is added only off Windows.
            cmd.addParameter("--framework=NetCore")
          }
          // A service input file is forwarded only when `args.inputFile` is set.
          args.inputFile?.let { cmd.addParameter("--service-input=" + it.absolutePath) }
        }
      }

    fun attachProfilerCommandLine(args: ProfilerArgs, pid: Int, filePath: File): GeneralCommandLine =
      buildProfilerCommandLine(args) { cmd ->
        if (args.kind == Memory) {
          // Memory uses the one-shot `get-snapshot` command, which writes straight to `filePath`.
          cmd.withParameters("get-snapshot", pid.toString(), "--save-to-file=$filePath")
        }
        else {
          // `attach` keeps the profiler running until it is told to stop, which is why stdin is
          // opened for service commands.
          cmd.withParameters("attach", pid.toString(), "--profiling-type=${args.kind}",
                             // allows sending commands to the profiler standard input
                             "--service-input=stdin",
                             "--save-to=$filePath")
        }
      }

    private fun buildProfilerCommandLine(args: ProfilerArgs,
                                         command: (GeneralCommandLine) -> Unit
    ): GeneralCommandLine {
      // Argument order is: executable (plus the runtime on non-Windows), then the subcommand
      // arguments from `command`, then `--no-check-for-updates`, then the user's extra arguments,
      // so the user's arguments come last.
      val commandLine = findProfilerExe(args.kind, args.useGlobalTool)
      command(commandLine)
      commandLine.addParameter("--no-check-for-updates")
      if (args.additionalArgs.isNotEmpty()) {
        // The extra-argument string is split with quoting rules, and the flag chooses
        // Windows-style parsing on Windows.
        val additionalArgs = ParametersListUtil.parse(args.additionalArgs, SystemInfo.isWindows)
        for (arg in additionalArgs) {
          commandLine.addParameter(arg)
        }
      }
      commandLine.withEnvironment(
        RIDER_BACKEND_PROFILER_ADDITIONAL_PROBING_PATHS_ENVIRONMENT_VARIABLE,
        riderBackendProfilerAdditionalProbingPaths
      )
      return commandLine
    }

    fun findProfilerExe(kind: SnapshotKind, useGlobalTool: Boolean): GeneralCommandLine {
      // The global tool is dotTrace only, so asking for it with Memory fails `check` with an
      // IllegalStateException before anything is launched.
      check(!useGlobalTool || kind != Memory) { "Can't use global tool flag with Memory kind" }
      return if (useGlobalTool) {
        DotTraceGlobalTool.createCommandLine()
      }
      else {
        val profilerFile = getProfiler(kind)
        check(profilerFile.exists()) { "ProfilerFile: $profilerFile doesn't exist" }
        // On Windows the executable runs directly. Elsewhere it is passed as an argument to the
        // .NET CLI from `NetCoreRuntime`.
        if (SystemInfo.isWindows)
          GeneralCommandLine(profilerFile.canonicalPath)
        else
          GeneralCommandLine(NetCoreRuntime.cliPath.value, profilerFile.canonicalPath)
      }
    }

  }

  /**
   * These stages are emitted to the progress flow and handed to the caller's action.
   */
  enum class ProfilingStatus {
    AttachToProcess,
    WaitForStop,
    SavingSnapshot
  }

  enum class SnapshotKind {
    Memory,
    Sampling,
    Timeline,
    Tracing
  }

  /**
   * Tracks one attached dotTrace process. A listener registered at construction turns output lines
   * and termination into completed jobs and deferreds, which the suspend methods then await.
   */
  internal class DotTraceProfilingSession(
    parentJob: Job,
    private val handler: OSProcessHandler
  ) {
    companion object {
      suspend fun start(progress: MutableSharedFlow<ProfilingStatus>, handler: OSProcessHandler): Boolean {
        val success = coroutineScope(DotnetSelfProfilerDotTraceProfilingSessionCompanionStartSuccessClosure(progress, handler))
        // This blocks until the profiler process exits, so `start` returns only after the process
        // is gone, whatever the closure's result.
        handler.waitFor()
        return success
      }
    }

    /**
     * This is a child of the caller's job. When the profiler process ends, it completes
     * exceptionally unless a disconnect was requested, so an unexpected exit fails it with the
     * termination text.
     */
    val processChildJob: CompletableJob = Job(parentJob)
    /**
     * Not linked to any parent. It completes only when the process terminates or fails to start,
     * and `disconnect` races it in a `select`.
     */
    private val processJob: CompletableJob = Job()

    /**
     * `disconnect` flips this to false before it acts, so the termination that follows a requested
     * disconnect completes `processChildJob` normally.
     */
    private var completeProcessChildJobExceptionally = true

    private val startedDeferred = CompletableDeferred<Unit>()
    private val snapshotSavedDeferred = CompletableDeferred<Boolean>()
    private val disconnectedDeferred = CompletableDeferred<Unit>()

    init {
      handler.addProcessListener(object : ProcessListener {
        override fun processTerminated(event: ProcessEvent) {
          val errorMsg = "Process terminated: exitCode: ${event.exitCode}, text:${event.text}"
          thisLogger().info(errorMsg)
          finishProcess(errorMsg)
        }

        override fun onTextAvailable(event: ProcessEvent, outputType: Key<*>) {
          val logger = thisLogger()
          // A leading BOM is stripped so that the prefix checks below still match on the first
          // chunk of output.
          val message = event.text.trimStart('\uFEFF')

          // A start failure ends the session just as process termination does, with the message as
          // the error text.
          if (message.startsWith("Unable to start profiling")) {
            logger.warn("Detected unable to start profiling.")
            finishProcess(message)
            return
          }

          // Only dotTrace service messages change state, and all other output is ignored.
          if (!message.startsWith("##dotTrace[")) return

          when {
            message.startsWith("##dotTrace[\"started\"") -> {
              logger.info("Detected profiling started.")
              startedDeferred.complete(Unit)
            }
            message.startsWith("##dotTrace[\"disconnected\"") -> {
              logger.info("Detected profiler disconnected.")
              disconnectedDeferred.complete(Unit)
            }
            // A deferred can complete only once, so after either snapshot outcome, later snapshot
            // messages have no effect.
            message.startsWith("##dotTrace[\"get-snapshot-error\"") -> {
              logger.info("Detected get snapshot error.")
              snapshotSavedDeferred.complete(false)
            }
            message.startsWith("##dotTrace[\"snapshot-saved") -> {
              logger.info("Detected snapshot saved.")
              snapshotSavedDeferred.complete(true)
            }
          }
        }

        // This can run twice, once for the failure message and once for termination.
        // `Job.complete` and `completeExceptionally` do nothing once the job is already completed.
        private fun finishProcess(errorMsg: String) {
          processJob.complete()
          if (completeProcessChildJobExceptionally) {
            processChildJob.completeExceptionally(Exception(errorMsg))
          }
          else {
            processChildJob.complete()
          }
        }
      })
    }

    suspend fun waitForStart() = startedDeferred.await()

    internal suspend fun waitForSnapshotSaved(): Boolean = snapshotSavedDeferred.await()

    /**
     * `NonCancellable` lets the disconnect finish even if the caller is being cancelled. `select`
     * takes whichever comes first, the disconnect task's result or the end of the process.
     */
    suspend fun disconnect(): Boolean = withContext(NonCancellable) {
      completeProcessChildJobExceptionally = false
      val disconnectTask = async(block = DotnetSelfProfilerDotTraceProfilingSessionDisconnectDisconnectTaskClosure2x1(this@DotTraceProfilingSession))
      select {
        disconnectTask.onAwait(DotnetSelfProfilerDotTraceProfilingSessionDisconnectClosure2x1x1())
        processJob.onJoin(DotnetSelfProfilerDotTraceProfilingSessionDisconnectClosure2x1x2(disconnectTask))
      }
    }

    /**
     * Sends `get-snapshot`, waits for the snapshot outcome, sends `disconnect`, then waits for the
     * "disconnected" message. It returns whether the snapshot was saved.
     */
    internal suspend fun disconnectAndWait(): Boolean {
      val logger = Logger.getInstance(DotTraceProfilingSession::class.java)

      var snapshotSavedSuccess = false
      // `use` closes the writer, and with it the profiler's stdin, after the disconnect command.
      // Closing also flushes that last command, which is not flushed explicitly.
      handler.processInput.bufferedWriter().use { writer ->
        writer.write("""##dotTrace["get-snapshot"]""")
        writer.newLine()
        // This flush is needed because the method waits for the snapshot reply while the writer is
        // still open.
        writer.flush()
        logger.info("get-snapshot command sent.")

        logger.info("Waiting for snapshot save.")
        snapshotSavedSuccess = waitForSnapshotSaved()

        logger.info("Sending the disconnect command.")
        writer.write("""##dotTrace["disconnect"]""")
        writer.newLine()
      }

      logger.info("Sent disconnect command, waiting for disconnect.")
      disconnectedDeferred.await()
      return snapshotSavedSuccess
    }
  }

  /** launch profiler, and returns path to snapshot **/
  private suspend fun runProfiling(
    args: ProfilerArgs,
    info: ProfiledProcessInfo,
    action: suspend (ProfilingStatus) -> Unit
  ): File {
    // The check-and-insert happens before the `try`, so a rejected duplicate never reaches the
    // `finally` and cannot remove the pid of the session already running.
    if (!processesUnderProfiling.add(info.pid)) throw IllegalStateException("Process is already under profiling")
    try {
      return withContext(Dispatchers.IO, DotnetSelfProfilerStartProfilingClosure2(args, info, this, action))
    }
    finally {
      processesUnderProfiling.remove(info.pid)
    }
  }

  internal suspend fun startProfilingInternal(
    progress: MutableSharedFlow<ProfilingStatus>, handler: OSProcessHandler, kind: SnapshotKind
  ): Boolean =
    if (kind == Memory) {
      progress.emit(ProfilingStatus.SavingSnapshot)
      waitForSuccessfulExit(handler)
    }
    else {
      DotTraceProfilingSession.start(progress, handler)
    }

  private fun waitForSuccessfulExit(handler: OSProcessHandler): Boolean {
    // `startNotify` begins reading the process output so that listeners fire. `waitFor` then
    // blocks the current thread until exit.
    handler.startNotify()
    handler.waitFor()
    return handler.exitCode == 0
  }

  /**
   * The zip goes next to `dir`, not inside it. For the name "snap", it tries "snap.zip", then
   * "snap 1.zip", then "snap 2.zip", and so on, until it finds a name that does not exist.
   */
  internal fun getZipFileName(dir: File, name: String): File {
    var counter: Int
    var zipFile = dir.parentFile.resolve("$name.zip")
    counter = 1
    while (zipFile.exists()) {
      zipFile = zipFile.parentFile.resolve("$name ${counter++}.zip")
    }
    return zipFile
  }

  internal fun prepareSnapshotFilePath(name: String, kind: SnapshotKind): File {
    // Without `customDir`, snapshots go under ~/RiderSnapshots. Each call creates a new uniquely
    // named directory prefixed with `name`, and the last argument asks for deletion on exit.
    val defaultCacheDir = customDir ?: File(System.getProperty("user.home")).resolve("RiderSnapshots")
    val dir = FileUtil.createTempDirectory(defaultCacheDir, name, null, true)
    // Only the path is built here, not the file. The extension follows the kind: .dmw for Memory,
    // .dtp for Sampling and Tracing, .dtt for Timeline.
    return when (kind) {
      Memory -> dir.resolve("$name.dmw")
      Sampling, Tracing -> dir.resolve("$name.dtp")
      Timeline -> dir.resolve("$name.dtt")
    }
  }

  internal fun createProfilerProcessHandler(cmd: GeneralCommandLine): OSProcessHandler {
    val handler = DotnetSelfProfilerCreateProfilerProcessHandlerClosure(cmd)
    // The listener is attached here, before the handler is returned to the caller.
    handler.addProcessListener(DotnetSelfProfilerCreateProfilerProcessHandlerClosure2x1(cmd))
    return handler
  }
}
