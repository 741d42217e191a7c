/*
 * Chooses the dotnet executable that runs the backend. The choice is made once and cached, and
 * both public lazies read the same cached result, so first access to either one triggers
 * resolution. The sources are tried in order: the system property, the bundled per-platform
 * runtime, the bundled dotnet-sdk.cmd script, then PATH. If none is found, an error is thrown.
 */
package com.jetbrains.rider

import com.intellij.execution.configurations.PathEnvironmentVariableUtil
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.util.SystemInfo
import com.intellij.openapi.util.io.NioPathUtil
import com.intellij.util.text.nullize
import com.jetbrains.rider.infrastructure.DotNetSdkCmd
import java.nio.file.Path
import kotlin.io.path.absolutePathString

object NetCoreRuntime {
  const val BACKEND_RUNTIME_PATH_PROPERTY = "rider.backend.dotnet.runtime.path"

  /**
   * isBundled is true only for the bundled per-platform runtime, and false for the property,
   * script and PATH routes.
   */
  private class UsedRuntime(val executable: Path, val isBundled: Boolean)

  private val usedRuntime: UsedRuntime by lazy {
    return@lazy loadDefaultRuntime()
  }

  val isUsingBundledRuntimeForBackend: Boolean by lazy {
    return@lazy readIsUsingBundledRuntime()
  }

  /**
   * Exposed as a Lazy, so callers must read value, and that read may start runtime resolution.
   */
  val cliPath: Lazy<String> = lazy {
    return@lazy readCliPath()
  }

  private fun resolveRuntime(platform: String): UsedRuntime {
    val logger = Logger.getInstance(NetCoreRuntime::class.java)
    // Blank values are dropped by nullize, and a value that cannot become a path also falls
    // through to the bundled lookups.
    System.getProperty(BACKEND_RUNTIME_PATH_PROPERTY)?.nullize()?.let { NioPathUtil.toNioPathOrNull(it) }?.let {
      logger.info("Loading runtime explicitly passed via $BACKEND_RUNTIME_PATH_PROPERTY: \"$it\".")
      return UsedRuntime(DotNetSdkCmd.getExecutable(it), false)
    }

    val dotnetExecutableName = if (SystemInfo.isWindows) "dotnet.exe" else "dotnet"
    RiderEnvironment.getBundledFileOrNull("$platform/dotnet/$dotnetExecutableName")?.let {
      val path = it.canonicalFile.toPath()
      logger.info("Loading bundled runtime from path \"$path\".")
      return UsedRuntime(path, true)
    }
    // This route is reported as not bundled, even though the script itself ships with the product.
    RiderEnvironment.getBundledFileOrNull("dotnet-sdk.cmd")?.let {
      val path = it.canonicalFile.toPath()
      logger.info("Loading bundled runtime bootstrap script from path \"$path\".")
      return UsedRuntime(DotNetSdkCmd.getExecutable(path), false)
    }

    logger.info("Bundled .NET runtime was not found, and system property $BACKEND_RUNTIME_PATH_PROPERTY is not defined. Executing fallback logic.")
    PathEnvironmentVariableUtil.findExecutableInPathOnAnyOS("dotnet")?.let {
      val path = it.canonicalFile.toPath()
      logger.info("Loading runtime found in the PATH environment variable: \"$path\".")
      return UsedRuntime(path, false)
    }
    // Throws IllegalStateException. Because resolution runs inside a lazy initializer, a failed
    // attempt leaves it uninitialized and the next access tries again.
    error("Cannot find .NET runtime to run Rider backend. " +
          "Please make sure the Rider installation is not damaged, or pass the full path to the \"dotnet\" executable via $BACKEND_RUNTIME_PATH_PROPERTY system property.")
  }

  private fun loadDefaultRuntime() = resolveRuntime(NetCoreUtil.platformId)

  private fun readIsUsingBundledRuntime() = usedRuntime.isBundled

  private fun readCliPath() = usedRuntime.executable.absolutePathString()
}
