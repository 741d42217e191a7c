/*
 * Checks during backend crash analysis whether the Windows .NET Framework 4.x release is below
 * 4.7.2, reading the release value from the registry and mapping it to a version. A low or
 * unrecognized version is only logged as a warning. tryGetFailReason returns null in every case,
 * so it never reports a fail reason.
 */
package com.jetbrains.rider.protocol

import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.util.SystemInfo
import com.intellij.openapi.util.Version
import com.intellij.openapi.util.io.WindowsRegistryUtil

class NetFrameworkVersionNotSupported : BackendCrashAnalyzer {
  @Suppress("GrazieInspection")
  companion object {
    const val NET_FRAMEWORK_KEY_PATH = """HKEY_LOCAL_MACHINE\SOFTWARE\Microsoft\NET Framework Setup\NDP\v4\Full"""
    const val NET_FRAMEWORK_KEY_NAME = "Release"
    private val UNKNOWN_VERSION = Version(0, 0, 0)
    private val REQUIRED_NET_FX_VERSION = Version(4, 7, 2)
  }

  private fun readFrameworkVersion(): Version {
    val key = WindowsRegistryUtil.readRegistryValue(NET_FRAMEWORK_KEY_PATH, NET_FRAMEWORK_KEY_NAME)

    // Drops the first two characters and parses the rest as hexadecimal; a missing value becomes
    // 0, which maps to UNKNOWN_VERSION. For example, 70BF6 left after the drop is 461814, which is
    // at least 461808 and below 528040, so it maps to 4.7.2.
    var value = key?.subSequence(2, key.length)?.toString() ?: "0"

    @Suppress("RedundantSuppression")
    @OptIn(ExperimentalStdlibApi::class)
    val dword = Integer.parseInt(value, 16)

    return if (dword >= 528040)
      Version(4, 8, 0)
    else if (dword >= 461808)
      Version(4, 7, 2)
    else if (dword >= 461308)
      Version(4, 7, 1)
    else if (dword >= 460798)
      Version(4, 7, 0)
    else if (dword >= 394802)
      Version(4, 6, 2)
    else if (dword >= 394254)
      Version(4, 6, 1)
    else if (dword >= 393295)
      Version(4, 6, 0)
    else if (dword >= 379893)
      Version(4, 5, 2)
    else if (dword >= 378675)
      Version(4, 5, 1)
    else if (dword >= 378389)
      Version(4, 0, 0)
    else UNKNOWN_VERSION
  }

  override fun tryGetFailReason(): String? {
    if (!SystemInfo.isWindows) return null

    val currentVersion = readFrameworkVersion()
    if (currentVersion.compareTo(REQUIRED_NET_FX_VERSION) == -1 || currentVersion == UNKNOWN_VERSION) {
      val log = Logger.getInstance(NetFrameworkVersionNotSupported::class.java)
      log.warn("Detected .NET Framework version ($currentVersion) is lower than required ($REQUIRED_NET_FX_VERSION).")
    }
    return null
  }

}
