package com.jetbrains.rider

/**
 * A bundled .NET assembly to launch on a given machine: its name, its path under the machine's bin
 * folder, and how the machine runs it.
 */
data class BundledAssemblyLauncherInfo(val assemblyName: String, val relativePath: String, val customInfo: CustomInfo) {
  /** Where the bundled binaries are on the machine, which dotnet runs them and how. */
  data class CustomInfo(
    val binDirectory: TargetPath,
    val os: TargetOS,
    val dotnetExecutable: String?,
    val runOnNetCore: Boolean,
    val useNativeLauncher: Boolean
  )

  /** A path on the target machine, joined with that machine's separator. */
  data class TargetPath(val path: String, val platform: TargetPlatform) {
    fun appendPath(name: String): TargetPath =
      TargetPath(if (path.endsWith(platform.fileSeparator)) path + name else path + platform.fileSeparator + name, platform)
  }

  enum class TargetPlatform(val fileSeparator: Char) { WINDOWS('\\'), UNIX('/') }

  enum class TargetOS(val platform: TargetPlatform) { Windows(TargetPlatform.WINDOWS), MacOS(TargetPlatform.UNIX), Linux(TargetPlatform.UNIX) }
}
