/*
 * Builds the executable, argument list and environment needed to start a .NET assembly, then
 * copies them into a ProcessBuilder or a GeneralCommandLine. Both create overloads gather paths
 * and flags, either from a file on disk or from bundled launcher info, and pass them to
 * buildContext. buildContext chooses between running the assembly directly, through a native
 * launcher, or through "dotnet exec", optionally wrapped in a managed launcher. It also fills .NET
 * runtime variables from system properties. The runtime config is passed as a Lazy, so it is only
 * looked up on the .NET Core path.
 */
package com.jetbrains.rider

import com.intellij.execution.configurations.GeneralCommandLine
import com.intellij.openapi.application.PathManager
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.util.SystemInfo
import com.intellij.openapi.util.io.FileUtil
import com.intellij.openapi.util.io.FileUtilRt
import com.intellij.util.EnvironmentUtil
import com.intellij.util.system.CpuArch
import com.jetbrains.rider.inTests.applicationIsPlayBackTestMode
import java.io.File
import kotlin.io.NoSuchFileException

/**
 * Instances come only from the companion's create overloads, which check inputs and build every
 * field.
 */
class AssemblyExecutionContext private constructor(private val executablePath : String,
                                                   private val arguments : List<String>,
                                                   private val envVars : Map<String, String>) {
  companion object {
    /**
     * True only when the property is exactly "true"; if it is missing or has any other value, it
     * is false.
     */
    private val collectFullContainerStatistics = System.getProperty("rider.collect.full.container.statistics")?.equals("true") ?: false

    /**
     * Returns the runtime config beside the assembly, or null if it does not exist. For the
     * backend executable under a native launcher, it looks one directory higher. Example: Foo.dll
     * on Windows with the managed launcher gives Foo.windows.launcher.runtimeconfig.json, while
     * other systems give Foo.netcore.runtimeconfig.json.
     */
    private fun findRuntimeConfig(assemblyPath : File) : File? {
      val workingDirectory = if (FileUtil.filesEqual(assemblyPath, RiderEnvironment.riderBackendExecutable) && NetCoreUtil.useNativeLauncher())
        assemblyPath.parentFile.parentFile
      else
        assemblyPath.parentFile

      var dllName = assemblyPath.name
      // This check is case-sensitive, and other extensions are kept, so Foo.bin becomes
      // Foo.bin.netcore.runtimeconfig.json.
      if (dllName.endsWith(".exe") || dllName.endsWith(".dll"))
        dllName = assemblyPath.nameWithoutExtension
      val suffix = when {
        SystemInfo.isWindows -> ".windows" + (if (NetCoreUtil.useManagedLauncher()) ".launcher" else "")
        else -> ".netcore"
      }

      val runtimeConfig = workingDirectory.resolve("$dllName$suffix.runtimeconfig.json")
      return if (runtimeConfig.exists()) runtimeConfig else null
    }

    fun create(assemblyFile : File, vararg params : String) : AssemblyExecutionContext {
      // A missing path and a directory both end in NoSuchFileException.
      if (!assemblyFile.exists() || !assemblyFile.isFile)
        throw NoSuchFileException(assemblyFile)

      return buildContext(
        assemblyPath = assemblyFile.absolutePath,
        binDirectory = assemblyFile.parentFile.absolutePath,
        assemblyName = assemblyFile.name,
        dotnetPath = NetCoreRuntime.cliPath.value,
        runOnNetCore = NetCoreUtil.runOnNetCore(),
        runtimeConfigLazy = lazy { findRuntimeConfigPath(assemblyFile) },
        useNativeLauncher = FileUtil.filesEqual(assemblyFile, RiderEnvironment.riderBackendExecutable) && NetCoreUtil.useNativeLauncher(),
        isRiderBackend = FileUtil.filesEqual(assemblyFile, RiderEnvironment.riderBackendExecutable),
        *params
      )
    }

    /**
     * Making the path absolute first means parentFile is not null for a bare file name.
     */
    private fun findRuntimeConfigPath(file: File): String? {
      val resolved = findRuntimeConfig(File(file.absolutePath))
      return resolved?.absolutePath
    }

    fun create(launcherInfo: BundledAssemblyLauncherInfo, vararg params : String) : AssemblyExecutionContext {
      val assemblyName = launcherInfo.assemblyName
      return buildContext(
        assemblyPath = "${launcherInfo.customInfo.binDirectory.path}${launcherInfo.customInfo.os.platform.fileSeparator}${launcherInfo.relativePath}",
        binDirectory = launcherInfo.customInfo.binDirectory.path,
        assemblyName = assemblyName,
        dotnetPath = launcherInfo.customInfo.dotnetExecutable,
        runOnNetCore = launcherInfo.customInfo.runOnNetCore,
        runtimeConfigLazy =  lazy { getRuntimeConfigPath(launcherInfo, assemblyName) },
        useNativeLauncher = launcherInfo.customInfo.useNativeLauncher,
        isRiderBackend = false,
        *params)
    }

    /**
     * Unlike findRuntimeConfig, this adds no platform suffix and does not check that the file
     * exists, so it always returns a path.
     */
    private fun getRuntimeConfigPath(customInfo: BundledAssemblyLauncherInfo, assemblyName: String): String {
      val basename = if (assemblyName.endsWith(".dll", true) || assemblyName.endsWith(".exe", true)) FileUtilRt.getNameWithoutExtension(assemblyName) else assemblyName
      val runtimeconfigFileName = "$basename.runtimeconfig.json"
      return customInfo.customInfo.binDirectory.appendPath(runtimeconfigFileName).path
    }

    private fun buildContext(assemblyPath : String, binDirectory : String, assemblyName : String, dotnetPath: String?,
                             runOnNetCore: Boolean, runtimeConfigLazy: Lazy<String?>, useNativeLauncher: Boolean,
                             isRiderBackend : Boolean, vararg params : String) : AssemblyExecutionContext {
      val envVarsMap = mutableMapOf<String, String>()
      val argumentsList = mutableListOf<String>()

      // Path to the bundled tools for launched applications
      envVarsMap["JET_BUNDLED_TOOLS_PATH"] = File(PathManager.getHomePath(), "tools").path

      // This uses the global CLI path, even when the caller passed a different dotnetPath.
      envVarsMap["JET_CURRENT_DOTNET_CLI"] = NetCoreRuntime.cliPath.value

      // Disable multi-level lookup of .NET installations
      envVarsMap["DOTNET_MULTILEVEL_LOOKUP"] = "0"

      System.getProperty("rider.backend.JET_BACKEND_RUNTIME_EVENTS")?.let { envVarsMap["JET_BACKEND_RUNTIME_EVENTS"] = it }

      // Time period for waiting correct shutdown after disconnect
      System.getProperty("rider.backend.JET_GRACEFUL_SHUTDOWN_PERIOD_MS")?.let { envVarsMap["JET_GRACEFUL_SHUTDOWN_PERIOD_MS"] = it }

      val log = com.intellij.openapi.diagnostic.Logger.getInstance(Companion::class.java)

      // Without a native launcher this builds "dotnet exec [--runtimeconfig X] ..."; with one, the
      // assembly is itself the executable. Off .NET Core, the assembly is always run directly.
      val execPath : String = if (runOnNetCore) {
        if (!useNativeLauncher) argumentsList.add("exec")

        // This is the only place the Lazy is forced, so the runtime config file is only looked up
        // on this path.
        val runtimeConfig = runtimeConfigLazy.value
        if (runtimeConfig != null) {
          argumentsList.add("--runtimeconfig")
          argumentsList.add(runtimeConfig)
        }

        if (useNativeLauncher)
          assemblyPath
        else
          dotnetPath ?: throw IllegalStateException("Launching netcore assembly $assemblyName without native launcher," +
                                                    " but the path to dotnet is not set")
      } else assemblyPath

      if (runOnNetCore) {
        if (isRiderBackend && NetCoreUtil.useManagedLauncher()) {
          // The launcher executable becomes the first program argument, and the real backend
          // assembly is passed through the /Launcher::AssemblyFile option.
          val jetLauncherILcPath = RiderEnvironment.getBundledFile("JetLauncherILc.exe").absolutePath
          val config = mapOf(
            "/Launcher::NoSplash" to null,
            "/Launcher::Mode" to "InvokeMethod",
            "/Launcher::Target" to "Assembly",
            "/Launcher::AssemblyFile" to assemblyPath,
            "/Launcher::ClassName" to "JetBrains.Rider.Backend.Product.RiderBackendProgram",
            "/Launcher::MethodName" to "Main",
            "/Launcher::NetCoreAdditionalProbingPaths" to listOf(binDirectory, "$binDirectory\\${if (CpuArch.isArm64()) "arm64" else "x64" }").joinToString(";")
          )
          argumentsList.add(jetLauncherILcPath)
          // mapOf keeps insertion order, so the options appear as declared. A null value gives a
          // bare key such as "/Launcher::NoSplash", and other entries become key:value, such as
          // "/Launcher::Mode:InvokeMethod".
          config.keys.forEach { k ->
            val v = config[k]
            argumentsList.add("$k${if (v != null) ":$v" else ""}")
          }
        } else if (!useNativeLauncher) {
          // A native image is used when mapToNativeImage returns one; otherwise the assembly path
          // is added as is.
          val targetAssembly = NetCoreUtil.mapToNativeImage(assemblyPath) ?: assemblyPath
          argumentsList.add(targetAssembly)
        }

        // An empty property value is ignored rather than setting an empty variable.
        System.getProperty("rider.backend.shell.locks.use.task.scheduler.implementation")
          ?.takeIf { it.isNotEmpty() }
          ?.let { envVarsMap["ShellLocks.Task.Scheduler.Implementation"] = it }

        if (NetCoreUtil.useServerGC) {
          envVarsMap["DOTNET_gcServer"] = "1"

          if (NetCoreUtil.serverGCNoAffinitize)
            envVarsMap["DOTNET_GCNoAffinitize"] = "1"

          val heapCount = NetCoreUtil.serverGCHeapCount
          // A heap count of -1 turns on dynamic adaptation instead of setting a fixed heap count.
          if (heapCount == -1) {
            log.info("Enable DOTNET_GCDynamicAdaptationMode")
            envVarsMap["DOTNET_GCDynamicAdaptationMode"] = "1"
          } else {
            log.info("SET DOTNET_GCHeapCount = $heapCount")
            envVarsMap["DOTNET_GCHeapCount"] = "$heapCount"
          }

          // Only 1 to 9 is passed on; 0 or any value out of range leaves the variable unset.
          if (NetCoreUtil.conserveMemory in 1..9)
            envVarsMap["DOTNET_GCConserveMemory"] = "${NetCoreUtil.conserveMemory}"
        }
        // The default of "0" means TieredPGO is always set on the .NET Core path.
        System.getProperty("rider.backend.DOTNET_TieredPGO", "0").let { envVarsMap["DOTNET_TieredPGO"] = it }

        // Any rider.backend.DOTNET_X property becomes DOTNET_X and overwrites values set above.
        // For example, rider.backend.DOTNET_gcServer=0 replaces the "1" set for server GC.
        System.getProperties().let {
          for (k in it.entries) {
            val key = k.key.toString()
            if (key.startsWith("rider.backend.DOTNET_")) {
              val newKey = key.removePrefix("rider.backend.")
              k.value?.toString()?.let { value -> envVarsMap[newKey] = value }
            }
          }
        }
      }
      else if(RiderEnvironment.isRiderForDebug && RiderEnvironment.isNotUnderTeamCity && !applicationIsPlayBackTestMode) {
        // Runtime settings for local debug runs only
        envVarsMap["COMPLUS_FORCEENC"] = "1"
        envVarsMap["COMPLUS_ZapDisable"] = "1"
      }

      // Caller parameters go last, after "exec", the runtime config, and the launcher or assembly.
      argumentsList.addAll(params)

      // This comes after the computed entries, so any variable already in the IDE environment with
      // the same name replaces the value computed above.
      envVarsMap.putAll(EnvironmentUtil.getEnvironmentMap())
      // This is set after the environment merge, so an inherited value cannot override it.
      if (collectFullContainerStatistics) {
        envVarsMap["COLLECT_FULL_CONTAINER_STATISTICS"] = "1"
      }


      // The guard avoids building the joined argument string unless tracing is on.
      if (log.isTraceEnabled) {
        log.trace("""Executable chosen: "$execPath". Arguments: ${argumentsList.joinToString(prefix = "[", postfix = "].")}""")
      }

      return AssemblyExecutionContext(execPath, argumentsList, envVarsMap)
    }
  }

  /**
   * The command is the executable followed by the arguments. envVars are merged over the
   * environment the ProcessBuilder inherits.
   */
  fun toProcessBuilder() : ProcessBuilder {
    val builder = ProcessBuilder(executablePath)
    builder.command().addAll(arguments)
    builder.environment().putAll(envVars)
    return builder
  }

  /**
   * Mutates and returns the same cmd so calls can be chained. Entries in envVars overwrite
   * existing environment keys in cmd.
   */
  fun fillCommandLine(cmd : GeneralCommandLine) : GeneralCommandLine {
    cmd.exePath = executablePath

    cmd.addParameters(arguments)
    cmd.environment.putAll(envVars)

    return cmd
  }
}
