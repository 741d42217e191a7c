package com.jetbrains.rider

import com.intellij.openapi.util.SystemInfo
import com.intellij.util.system.CpuArch
import com.jetbrains.rider.util.OSKind

/** An operating system with a processor architecture, as a process or a device runs on it. */
data class CPUKind(val osKind: OSKind, val arch: CpuArch) {
  companion object {
    /** The machine this IDE runs on. */
    val SYSTEM_CPU_KIND: CPUKind = CPUKind(
      when {
        SystemInfo.isWindows -> OSKind.Windows
        SystemInfo.isMac -> OSKind.MacOS
        SystemInfo.isLinux -> OSKind.Linux
        else -> OSKind.Unknown
      },
      CpuArch.CURRENT)
  }
}
