/*
 * Reads the JVM system properties that decide whether the backend runs on .NET Core, which
 * launcher starts it and how its garbage collector is tuned, and writes some of them back through
 * VMOptions. The platform id and the GC values are fixed when the object is first initialized. The
 * Windows .NET Core switch is read lazily and cached. runOnNetCore(executable) checks that global
 * switch first and then looks for runtimeconfig files next to the executable. A missing or empty
 * property always means the given default.
 */
package com.jetbrains.rider

import com.intellij.diagnostic.VMOptions
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.util.SystemInfo
import com.intellij.openapi.util.io.FileUtil
import com.intellij.openapi.util.io.FileUtilRt
import com.intellij.util.system.CpuArch
import java.io.File

object NetCoreUtil {
  /**
   * Computed once at object initialization. On an OS that is not Linux, macOS or Windows, error
   * throws, so the whole object fails to initialize. Example: Linux on arm64 gives "linux-arm64".
   */
  val platformId: String =
    when {
      SystemInfo.isLinux && CpuArch.isArm64() -> "linux-arm64"
      SystemInfo.isLinux -> "linux-x64"
      SystemInfo.isMac && CpuArch.isArm64() -> "macos-arm64"
      SystemInfo.isMac -> "macos-x64"
      SystemInfo.isWindows && CpuArch.isArm64() -> "windows-arm64"
      SystemInfo.isWindows -> "windows-x64"
      else -> error("Unknown platform")
    }
  
  /**
   * Lazy, so the property is read and logged only on the first Windows call to runOnNetCore().
   * After that the cached value is returned for the rest of the process.
   */
  private val runOnNetCoreOnWindows: Lazy<Boolean> = lazy { readNetCoreOption() }

  const val jvmOptionName: String = "rider.backend.netcore"
  const val serverGCjvmOption: String = "rider.backend.gcserver"
  const val serverGCNoAffinitizejvmOption: String = "rider.backend.gcserver.no.affinitize"
  const val serverGCHeapCountjvmOption: String = "rider.backend.gcserver.heap.count"
  const val GCConserveMemoryjvmOption: String = "rider.backend.gc.conserve.memory"

  /**
   * With none of these properties set, server GC is on, no-affinitize is on, the heap count is 2
   * and conserve memory is 6.
   */
  val useServerGC: Boolean = readBoolOption(serverGCjvmOption, true)
  val serverGCNoAffinitize: Boolean = readBoolOption(serverGCNoAffinitizejvmOption, true)
  /**
   * The !! cannot fail, because a non-null default is passed and readIntOption returns it for
   * missing or unparsable values.
   */
  val serverGCHeapCount: Int = readIntOption(serverGCHeapCountjvmOption, 2)!!
  val conserveMemory: Int = readIntOption(GCConserveMemoryjvmOption, 6)!!

  /**
   * When true, mapToNativeImage returns its input unchanged.
   */
  var useCompositeCrossgen = false
    private set

  /**
   * Returns false whenever the global switch is off. Otherwise it needs one marker file; for
   * "Backend.exe" these are Backend.runtimeconfig.json, Backend.netcore.runtimeconfig.json, or
   * Backend.windows.runtimeconfig.json on Windows only.
   */
  fun runOnNetCore(executable: File): Boolean {
    if(!runOnNetCore())
      return false

    // Only .exe and .dll are stripped, so "Backend.sh" would look for
    // "Backend.sh.runtimeconfig.json".
    val nameWithoutExtension = if (executable.name.endsWith(".exe") || executable.name.endsWith(".dll"))
      executable.nameWithoutExtension
    else
      executable.name

    // For the backend executable under the native launcher, the config files are looked up in the
    // grandparent directory instead of beside the file.
    val dotnetExecutableDir = if(FileUtil.filesEqual(executable, RiderEnvironment.riderBackendExecutable) && useNativeLauncher())
      executable.parentFile.parentFile
    else
      executable.parentFile
    val netcoreRuntimeConfigFile = dotnetExecutableDir.resolve("$nameWithoutExtension.runtimeconfig.json")
    val brokenMonoRuntimeConfigFile = dotnetExecutableDir.resolve("$nameWithoutExtension.windows.runtimeconfig.json")
    val netcoreMarkerRuntimeConfigFile = dotnetExecutableDir.resolve("$nameWithoutExtension.netcore.runtimeconfig.json")
    return netcoreRuntimeConfigFile.exists() || netcoreMarkerRuntimeConfigFile.exists() || (SystemInfo.isWindows && brokenMonoRuntimeConfigFile.exists())
  }

  fun useManagedLauncher(): Boolean {
    return readBoolOption("rider.backend.launcher")
  }

  fun useNativeLauncher(): Boolean {
    // Unless the property is set, the default follows whether the bundled runtime is used for the
    // backend.
    return readBoolOption("rider.backend.use.native.launcher", NetCoreRuntime.isUsingBundledRuntimeForBackend)
  }

  /**
   * Returns the sibling ".ni" file when it exists. For example, "Backend.dll" maps to
   * "Backend.ni.dll". It returns null when that file is missing or the extension is neither exe
   * nor dll.
   */
  fun mapToNativeImage(executable: String): String? {
    if(useCompositeCrossgen) return executable

    // Despite its name, this holds the path with its extension removed.
    val extension = FileUtilRt.getNameWithoutExtension(executable)
    if (FileUtilRt.extensionEquals(executable, "exe")){
      val newName = extension + ".ni.exe"
      if(File(newName).exists())
        return newName
    }
    else if (FileUtilRt.extensionEquals(executable, "dll")) {
      val newName = extension + ".ni.dll"
      if (File(newName).exists())
        return newName
    }

    return null
  }

  /**
   * Off Windows this is always true. On Windows it uses the cached property, which defaults to
   * true.
   */
  fun runOnNetCore(): Boolean {
    return !SystemInfo.isWindows || runOnNetCoreOnWindows.value
  }

  /**
   * This does not change runOnNetCoreOnWindows once that value has been read in this process.
   */
  fun setVmOption(runOnNetCore: Boolean) {
    VMOptions.setProperty(jvmOptionName, runOnNetCore.toString())
  }

  fun setUseServerGc(useServerGc: Boolean) {
    VMOptions.setProperty(serverGCjvmOption, useServerGc.toString())
  }

  fun readBoolOption(jvmOption: String, defaultValue: Boolean = false): Boolean {
    val s = System.getProperty(jvmOption)
    if (s.isNullOrEmpty()) return defaultValue
    // toBoolean ignores case, so "TRUE" and "1" give true. Any other non-empty text, such as
    // "yes", gives false rather than the default.
    return s.toBoolean() || s == "1"
  }

  fun readIntOption(jvmOption: String, defaultValue: Int? = null): Int? {
    val s = System.getProperty(jvmOption)
    if (s.isNullOrEmpty()) return defaultValue
    // A value that does not parse, such as "abc", is logged as a warning and the default is
    // returned.
    return try {
      s.toInt()
    } catch (t: Throwable) {
      Logger.getInstance(NetCoreUtil::class.java).warn(t)
      defaultValue
    }
  }


  private fun readNetCoreOption(): Boolean {
    val netcoreOption = readBoolOption(jvmOptionName, true)
    Logger.getInstance(NetCoreUtil::class.java).info("""$jvmOptionName is $netcoreOption""")
    return netcoreOption
  }
}
