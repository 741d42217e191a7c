package com.jetbrains.rider

import com.intellij.execution.configurations.GeneralCommandLine
import com.intellij.execution.process.BaseOSProcessHandler
import com.intellij.ide.plugins.PluginManagerCore
import com.intellij.idea.AppMode
import com.intellij.openapi.application.PathManager
import com.intellij.openapi.application.impl.ApplicationInfoImpl
import com.intellij.openapi.diagnostic.LogLevel
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.extensions.PluginId
import com.intellij.openapi.util.NlsSafe
import com.intellij.openapi.util.SystemInfo
import com.jetbrains.rd.platform.diagnostics.ThreadDumpResult
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rider.clrmd.CollectThreadDumpRequest
import com.jetbrains.rider.clrmd.requestThreadDumpForClrProcesses
import com.jetbrains.rider.clrmd.requestThreadDumpForClrProcessesBlocking
import com.jetbrains.rider.protocol.EarlyBackendStarter
import java.io.File
import java.io.FileNotFoundException
import java.nio.file.Path
import java.nio.file.Paths
import java.util.concurrent.ConcurrentHashMap

object RiderEnvironment {
  private const val traceEnvVar = "RESHARPER_TRACE"

  internal val riderProcesses: ConcurrentHashMap.KeySetView<Long, Boolean> = ConcurrentHashMap.newKeySet()
  internal val backendHostProcesses: ConcurrentHashMap.KeySetView<Long, Boolean> = ConcurrentHashMap.newKeySet()

  @NlsSafe
  const val riderBackendName = "Rider.Backend"

  private const val clrHostExecutableName = "Rider.Backend.exe"

  // Name of native Rider backend launcher executable (Rider.Backend)
  private val clrLauncherExecutableName =
    riderBackendName + if (SystemInfo.isWindows) ".exe" else ""

  // Name of NI native Rider backend launcher executable (Rider.Backend.ni)
  private val clrLauncherNiExecutableName =
    riderBackendName + ".ni" + if ((SystemInfo.isWindows)) ".exe" else ""

  // Name of running Rider backend executable (Rider.Backend64.exe, Rider.Backend.exe or the native Rider backend launcher)
  val riderBackendExecutableName: String by lazy { computeRiderBackendExecutableName() }

  const val hostBinEnvironmentVariable = "RESHARPER_HOST_BIN"
  val isUnderTeamCity: Boolean = System.getenv("TEAMCITY_VERSION") != null
  val isNotUnderTeamCity: Boolean = !isUnderTeamCity
  val isRiderForDebug: Boolean = !System.getenv(hostBinEnvironmentVariable).isNullOrEmpty()
  /**
   * This is evaluated during object initialization, before logger is declared. The returned
   * loggers are kept referenced, which likely preserves their TRACE level. Separators are comma,
   * space, colon and semicolon, so "a,b c" yields three categories; consecutive separators yield
   * an empty category name.
   */
  private val customizedLoggers = applyEnvTraceCategories()
  /**
   * Returns a snapshot copy, so callers can iterate while processes are added or removed
   * concurrently.
   */
  val processes: List<Long> get() = riderProcesses.toList()
  var customHostBinDirectory: String? = null

  private val originalRiderBackendNetFrameworkExecutable: File by lazy { computeOriginalRiderBackendNetFrameworkExecutable() }

  // Path to the executable that should be launched in order to run the running Rider backend
  val riderBackendExecutable: File by lazy { computeRiderBackendExecutable() }

  // Path to the directory with the executable that should be launched in order to run the running Rider backend
  val riderBackendDirectory: File by lazy { computeRiderBackendDirectory() }

  // Path to the original 'bin' directory of running Rider backend (e.g. lib/ReSharperHost)
  val originalRiderBackendBinDir: File by lazy { computeOriginalRiderBackendBinDir() }
  val logDirectory = File(PathManager.getLogPath())
  val backendThreadDumpDir = logDirectory.resolve("BackendThreadDump")
  val debuggerWorkerThreadDumpDirFallback = logDirectory.resolve("DebuggerWorkerThreadDump")
  val backendLogXmlPath: Path by lazy { computeBackendLogXmlPath() }

  fun applyEnvTraceCategories(): List<Logger>? {
    val traceCategories = System.getenv(traceEnvVar)
    return traceCategories?.split(',', ' ', ':', ';')?.map { Logger.getInstance(it).also { log -> log.setLevel(LogLevel.TRACE) } }
  }

  private val logger = Logger.getInstance(RiderEnvironment::class.java)


  private fun fileMatchesMode(file: File, allowDir: Boolean): Boolean {
    // With allowDir a directory of that name also matches; otherwise only a regular file does.
    return if (allowDir) file.exists() else file.isFile
  }

  // Trying to find fallback file to run on snapshot builds on Windows:
  // - try 64.exe->.exe and 32.exe->.exe
  private fun findFallbackFile(folder: String, fileName: String, allowDir: Boolean): File? {
    if (SystemInfo.isWindows) {
      val applicationInfo = ApplicationInfoImpl.getShadowInstance()
      if (applicationInfo.build.isSnapshot) {
        // try 64.exe->.exe and 32.exe->.exe
        val alternativeFileName = fileName.replace(Regex("64.exe$"), ".exe").replace(Regex("32.exe$"), ".exe")
        val updateBin = File(folder, alternativeFileName)
        if (fileMatchesMode(updateBin, allowDir)) {
          logger.info("fallback file $alternativeFileName found at $folder")
          return updateBin
        }
      }
    }
    return null
  }

  // Get the file fully qualified name, or an empty file if file could not be located
  // @param fileName Bundled file name
  // @param allowDir return the function result even if it is a directory, not a file
  fun getBundledFileSafe(fileName: String, allowDir: Boolean = false, pluginClass: Class<*>? = null) =
    getBundledFileOrNull(fileName, allowDir, pluginClass)
    ?: File("")


  // Get the file fully qualified name, or null if file could not be located
  // @param fileName Bundled file name
  // @param allowDir return the function result even if it is a directory, not a file
  fun getBundledFileOrNull(fileName: String, allowDir: Boolean = false, pluginClass: Class<*>? = null): File? =
    try {
      getBundledFile(fileName, allowDir, pluginClass, false)
    } catch (e: FileNotFoundException) {
      null
    }

  // Get the directory with the bundled backend binaries
  fun getBundledBinDir(): File =
    File(
      (if (customHostBinDirectory != null) customHostBinDirectory
      else System.getenv(hostBinEnvironmentVariable)
      ?: PathManager.getLibPath() + File.separator + "ReSharperHost")!!
    )

  // Get the full qualified name of a file bundled with the given plugin
  // @param fileName Bundled file name
  fun getBundledPluginFile(fileName: String, pluginId: String): File {
    // Both a missing plugin and a missing file raise IllegalStateException, not
    // FileNotFoundException, so getBundledFileOrNull-style callers will not catch them.
    val pluginFile = PluginManagerCore.getPlugin(PluginId.getId(pluginId))?.pluginPath?.toFile()?.resolve(fileName) ?: error("Unknown plugin")
    if (!pluginFile.exists()) error("Unknown plugin file $pluginFile")
    return pluginFile
  }

  // Get the full qualified name of a bundled file (plugin DotFiles directory, host bin directory or lib/ReSharperHost)
  // @param fileName File name
  fun getBundledFile(fileName: String, allowDir: Boolean = false, pluginClass: Class<*>? = null, forceProcessExitOnFailure: Boolean = true): File {
    if (pluginClass != null) {
      val pluginDescriptor = PluginManagerCore.getPlugin(PluginManagerCore.getPluginByClassName(pluginClass.name))
      val dotFilesFile = pluginDescriptor?.pluginPath?.toFile()?.resolve("DotFiles")?.resolve(fileName)
      // The DotFiles match requires a regular file even when allowDir is true. A miss falls
      // through to the host directories instead of failing.
      if (dotFilesFile != null && dotFilesFile.exists() && dotFilesFile.isFile) return dotFilesFile
    }
    val customBinDirectory = customHostBinDirectory
    if (customBinDirectory != null) {
      val customHostBinFile = File(customBinDirectory, fileName)
      if (fileMatchesMode(customHostBinFile, allowDir)) {
        logger.info("$fileName found at $customBinDirectory by custom bin directory")
        return customHostBinFile
      }
      else return findFallbackFile(customBinDirectory, fileName, allowDir)
             ?: throw FileNotFoundException("$fileName is not found at $customHostBinDirectory (explicitly specified host directory via customHostBinDirectory)")
    }
    
    val env = System.getenv(hostBinEnvironmentVariable)
    if (env != null) {
      logger.info("%RESHARPER_HOST_BIN% = $env")
      val envFile = File(env, fileName)
      if (fileMatchesMode(envFile, allowDir)) {
        logger.info("$fileName found at $env (from %RESHARPER_HOST_BIN%)")
        return envFile
      }
      else return findFallbackFile(env, fileName, allowDir)
             ?: run {
               // when running from sources or a dev build, the backend has to be compiled first
               if (forceProcessExitOnFailure && (PluginManagerCore.isRunningFromSources() || AppMode.isRunningFromDevBuild())) {
                 throwRiderBackendNotCompiled()
               }
               throw FileNotFoundException("$fileName is not found at $env (explicitly specified host directory via $hostBinEnvironmentVariable environment variable)")
             }
    }

    logger.info("%RESHARPER_HOST_BIN% is not set")
    val libFolder = File(PathManager.getLibPath(), "ReSharperHost")
    val libFolderFile = File(libFolder, fileName)
    if (fileMatchesMode(libFolderFile, allowDir)) {
      logger.info("$fileName found at $libFolderFile (bundled to IDEA)")
      return libFolderFile
    }
    else throw FileNotFoundException("No '$fileName' found in locations: '%RESHARPER_HOST_BIN%'($env), '$libFolder'")
  }

  fun throwRiderBackendNotCompiled() {
    System.err.println()
    System.err.println("*********************************************************************")
    System.err.println("*****   Start 'Compile Rider Backend' run configuration first   *****")
    System.err.println("*********************************************************************")
    // halt skips shutdown hooks and finalization, so the process ends immediately with exit code 1
    // and no cleanup.
    Runtime.getRuntime().halt(1)
  }

  fun createProcessBuilderForAssembly(assemblyFullPath: String, vararg params: String): ProcessBuilder {
    val assemblyPath = File(assemblyFullPath)
    val executionContext = AssemblyExecutionContext.create(assemblyPath, *params)
    return executionContext.toProcessBuilder()
  }

  fun createRunCmdForLauncherInfo(launcherInfo: BundledAssemblyLauncherInfo, vararg params: String): GeneralCommandLine {
    return fillRunCmdWithLauncherInfo(GeneralCommandLine(), launcherInfo, *params)
  }
  
  fun fillRunCmdWithLauncherInfo(emptyCmd: GeneralCommandLine, launcherInfo: BundledAssemblyLauncherInfo, vararg params: String): GeneralCommandLine {
    val originalCustomHostBinDirectory = customHostBinDirectory
    customHostBinDirectory = null
    try {
      val executionContext = AssemblyExecutionContext.create(launcherInfo, *params)
      return executionContext.fillCommandLine(emptyCmd)
    }
    finally {
      customHostBinDirectory = originalCustomHostBinDirectory
    }
  }

  @JvmName("originalRiderBackendNetFrameworkExecutableFile")
  private fun getOriginalRiderBackendNetFrameworkExecutable(): File {
    return originalRiderBackendNetFrameworkExecutable
  }

  fun addRiderBackendProcess(processHandler: BaseOSProcessHandler) {
    // A backend pid goes into both sets: backendHostProcesses for thread dumps and riderProcesses
    // via addRiderAuxiliaryProcess.
    val pid = processHandler.process.pid()
    backendHostProcesses.add(pid)
    addRiderAuxiliaryProcess(processHandler)
  }

  fun addRiderAuxiliaryProcess(processHandler: BaseOSProcessHandler) {
    val pid = processHandler.process.pid()
    riderProcesses.add(pid)
    // The listener is given the pid so it can drop the process from the tracking sets when it
    // terminates.
    processHandler.addProcessListener(RiderEnvironmentAddRiderAuxiliaryProcessClosure(pid))
  }

  fun addRiderProcess(pid: Long, lifetime: Lifetime) {
    // The pid is registered only while the lifetime is alive and is removed when it terminates.
    // bracketOrThrow throws if the lifetime has already ended.
    lifetime.bracketOrThrow({ registerRiderProcess(pid) }, { unregisterRiderProcess(pid) })
  }

  private fun registerRiderProcess(l: Long) = riderProcesses.add(l)

  private fun unregisterRiderProcess(l: Long) = riderProcesses.remove(l)

  fun isRiderProcess(pid: Long): Boolean {
    return riderProcesses.contains(pid)
  }

  fun isRiderBackendProcess(pid: Long): Boolean {
    return backendHostProcesses.contains(pid)
  }

  fun getBackendProcessIdList(): List<Long> = backendHostProcesses.toList()

  fun requestThreadDumpForRunningRiderBackendsBlocking(request: CollectThreadDumpRequest, dumpDir: File? = null): Map<Long, ThreadDumpResult> =
    requestThreadDumpForClrProcessesBlocking(request, backendHostProcesses.toLongArray(), dumpDir)

  suspend fun requestThreadDumpForRunningRiderBackends(request: CollectThreadDumpRequest, dumpDir: File? = null): Map<Long, ThreadDumpResult> =
    requestThreadDumpForClrProcesses(request, backendHostProcesses.toLongArray(), dumpDir)

  fun getAllHostPids(): List<Long> = backendHostProcesses.toList()

  /**
   * Returns the name of running Rider backend executable (Rider.Backend64.exe, Rider.Backend.exe or the native Rider backend launcher)
   */
  private fun computeRiderBackendExecutableName() =
    if (NetCoreUtil.runOnNetCore()) {
      if (NetCoreUtil.useNativeLauncher()) {
        clrLauncherExecutableName
      }
      else {
        clrHostExecutableName
      }
    }
    else {
      "Rider.Backend64.exe"
    }

  /**
   * Absolute path to the bundled Rider backend executable named [riderBackendExecutableName].
   */
  private fun computeOriginalRiderBackendNetFrameworkExecutable(): File {
    // forceProcessExitOnFailure is false, so a missing executable surfaces as a
    // FileNotFoundException from the lazy property instead of halting the process. That property
    // has no successful value until the file can be found.
    return getBundledFile(riderBackendExecutableName, false, null, false)
  }

  /**
   * Absolute path to the directory with the executable that should be launched in order to run the running Rider backend
   */
  private fun computeRiderBackendDirectory(): File {
    return if (NetCoreUtil.runOnNetCore() && NetCoreUtil.useNativeLauncher()) {
      // With the native launcher, the executable sits in a platform-id subdirectory, as resolved
      // below, so the backend directory is two levels up. Otherwise it is the executable's own
      // directory.
      riderBackendExecutable.parentFile.parentFile
    }
    else {
      riderBackendExecutable.parentFile
    }
  }

  /**
   * Absolute path to the executable that should be launched in order to run the running Rider backend
   */
  private fun computeRiderBackendExecutable(): File {
    // A protected executable is considered only on .NET Core without composite crossgen. Otherwise
    // resolution falls back to the bundled files below.
    if (NetCoreUtil.runOnNetCore() && !NetCoreUtil.useCompositeCrossgen) {
      // Try to get the protected Rider backend executable
      val protectedExecutable = CrossgenRunUtil.tryGetProtectedRiderBackendExecutable()
      if (protectedExecutable != null) {
        if (NetCoreUtil.useNativeLauncher()) {
          // Get the native Rider backend launcher from the platform directory next to the protected executable
          val launcherName = if (protectedExecutable.crossgen) clrLauncherNiExecutableName else clrLauncherExecutableName
          // The launcher path is built without checking that the file exists.
          return protectedExecutable.file.parentFile.resolve(NetCoreUtil.platformId).resolve(launcherName)
        }
        else {
          return protectedExecutable.file
        }
      }
    }

    if (NetCoreUtil.runOnNetCore() && NetCoreUtil.useNativeLauncher()) {
      // Get the bundled native Rider backend launcher
      return getBundledFile(NetCoreUtil.platformId + File.separatorChar + riderBackendExecutableName, false, null, false)
    }

    // Get the bundled executable
    return getOriginalRiderBackendNetFrameworkExecutable()
  }

  /**
   * Absolute path to the original directory with the executable that should be launched in order to run the running Rider backend (e.g. lib/ReSharperHost)
   */
  private fun computeOriginalRiderBackendBinDir(): File {
    // This is the parent of the bundled executable, even when the native launcher or a protected
    // executable is what gets run.
    return getOriginalRiderBackendNetFrameworkExecutable().parentFile
  }

  private fun computeBackendLogXmlPath(): Path {
    return when {
      PluginManagerCore.isRunningFromSources() -> {
        Paths.get(PathManager.getHomePath()).resolve("rider").resolve("build").resolve("backend-log.xml")
      }

      AppMode.isRunningFromDevBuild() -> {
        // In a dev build the home path is three levels below the directory that contains
        // rider/build.
        Paths.get(PathManager.getHomePath()).parent.parent.parent.resolve("rider").resolve("build").resolve("backend-log.xml")
      }

      else -> {
        // The custom provider is consulted only when the early backend starter is disabled. A null
        // result falls back to bin/backend-log.xml.
        if (!EarlyBackendStarter.isEnabled()) {
          RiderCustomBackendLogXmlPathProvider.getBackendLogXmlPath()?.let { return it }
        }
        Paths.get(PathManager.getBinPath()).resolve("backend-log.xml")
      }
    }
  }

  fun getLogBackendConf() = backendLogXmlPath.toAbsolutePath().toString()
}
