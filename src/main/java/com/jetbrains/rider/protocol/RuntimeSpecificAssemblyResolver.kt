/*
 * Selects runtime-specific .dll files from a runtimes folder whose subfolders are named by runtime
 * identifier. enumerateRuntimeSpecificAssemblies keeps only identifier folders whose platform and
 * architecture match the running machine. In each kept folder's lib directory it picks the one
 * target-framework folder that parseTargetVersion ranks highest, then collects that folder's DLLs.
 * The only stored state is the architecture string, computed once when the object is initialised.
 */
package com.jetbrains.rider.protocol

import com.intellij.openapi.util.SystemInfo
import com.intellij.openapi.util.SystemInfoRt
import com.intellij.util.system.CpuArch

import java.nio.file.Path

import kotlin.io.path.extension
import kotlin.io.path.isDirectory
import kotlin.io.path.isRegularFile
import kotlin.io.path.listDirectoryEntries
import kotlin.io.path.name

object RuntimeSpecificAssemblyResolver {
    /**
     * An unsupported architecture throws during object initialisation, so no member of this object
     * can then be used.
     */
    private val currentArch = when (CpuArch.CURRENT) {
        CpuArch.X86 -> "x86"
        CpuArch.ARM32 -> "arm"
        CpuArch.X86_64 -> "x64"
        CpuArch.ARM64 -> "arm64"
        else -> error("Unknown CPU architecture: ${CpuArch.CURRENT}")
    }

    // Ranks a target framework folder name; higher values are preferred
    private fun parseTargetVersion(tfm: String): Double {
        // This check must stay before the plain "net" check, or "net48" would parse as 148 and
        // outrank modern targets; "net48" gives 70 + 0.48 = 70.48, below "netstandard" (80+).
        if (tfm.startsWith("net4")) {
            // For example, "net472" becomes "0.472", which gives 70.472.
            return 70 + ("0." + tfm.substringAfter("net")).toDouble()
        }
        if (tfm.startsWith("netcoreapp")) {
            // For example, "netcoreapp3.1" gives 93.1, which ranks above any netstandard value.
            return 90 + tfm.substringAfter("netcoreapp").toDouble()
        }
        if (tfm.startsWith("netstandard")) {
            // For example, "netstandard2.0" gives 82.0.
            return 80 + tfm.substringAfter("netstandard").toDouble()
        }
        if (tfm.startsWith("net")) {
            return 100 + tfm.substringAfter("net").toDouble()
        }

        // Unrecognised folder names rank lowest, so they are chosen only when nothing else is
        // present.
        return 0.0
    }

    /**
     * This is rebuilt on each access, for example "osx-arm64" on an ARM64 Mac.
     */
    val currentPlatformRid: String
        get() {
            val platform = when {
                SystemInfo.isLinux -> "linux"
                SystemInfo.isMac -> "osx"
                SystemInfo.isWindows -> "win"
                else -> error("Unknown platform: ${SystemInfoRt.OS_NAME}")
            }
            return "$platform-$currentArch"
        }

    private fun isPlatformMatch(platform: String): Boolean {
        // The platform is compared case-insensitively. "unix" also matches Linux and macOS.
        return when (platform.lowercase()) {
            "win" -> SystemInfo.isWindows
            "osx" -> SystemInfo.isMac
            "linux" -> SystemInfo.isLinux
            "unix" -> SystemInfo.isUnix
            "any" -> true
            else -> false
        }
    }

    private fun isCurrentArch(arch: String) = arch == currentArch

    /**
     * A bare platform such as "win" matches any architecture. "linux-x64" needs both parts to
     * match, and a three-part identifier like "linux-musl-x64" is rejected.
     */
    private fun isRidCompatible(rid: String): Boolean {
        if (!rid.contains('-')) {
            return isPlatformMatch(rid)
        }

        val parts = rid.split('-')
        if (parts.size != 2) {
            return false
        }
        return isPlatformMatch(parts[0]) && isCurrentArch(parts[1])
    }

    fun enumerateRuntimeSpecificAssemblies(runtimesDir: Path): List<Path> {
        // This throws if runtimesDir is missing or is not a directory.
        val runtimesToLoad = runtimesDir.listDirectoryEntries()
            .filter { it.isDirectory() && isRidCompatible(it.name) }

        val fullPathList = mutableListOf<Path>()
        for (runtimeRoot in runtimesToLoad) {
            val assembliesRoot = runtimeRoot.resolve("lib")
            // Identifier folders without a lib subfolder contribute nothing.
            if (!assembliesRoot.isDirectory()) continue

            // Find the best matching target folder
            val dir = assembliesRoot.listDirectoryEntries()
                .filter { it.isDirectory() }
                .sortedByDescending { parseTargetVersion(it.name) }
                .firstOrNull()
                ?: continue

            // Enumerate assemblies to load
            val assembliesToLoad = dir.listDirectoryEntries()
                .filter { it.isRegularFile() && it.extension.equals("dll", true) }
            // Several matching identifiers, such as "win" and "win-x64", each add their own DLLs,
            // in directory listing order.
            fullPathList.addAll(assembliesToLoad)
        }

        return fullPathList
    }
}
