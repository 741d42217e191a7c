package com.jetbrains.rider.run.multiPlatform.ios.sessions.utils

import com.intellij.openapi.application.PathManager
import java.nio.file.Path

/**
 * Folders of the Apple tool chain when the IDE runs from its sources: the native helpers are built into
 * the out folder beside the home (out/appcode/bin).
 */
object AppCodeDirectories {
  @JvmStatic
  fun getBinFilePromSources(relativePath: String): Path =
    Path.of(PathManager.getHomePath(), "out", "appcode", "bin").resolve(relativePath)
}

/**
 * The reading of device and runtime names a remote (or local) Mac reports.
 */
object RemoteAmDeviceTransforming {
  /**
   * A simulator runtime id, e.g. com.apple.CoreSimulator.SimRuntime.iOS-17-2: the runtime type (iOS) in the
   * group runtimeType and the version (17-2) in the group version.
   */
  val RUNTIME_TYPE_MATCHER = Regex("""SimRuntime\.(?<runtimeType>[A-Za-z]+)-(?<version>[0-9-]+)$""")
}
