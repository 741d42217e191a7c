/*
 * Finds a prebuilt backend executable under a per-build folder in the Windows Program Files
 * directory and decides whether its ".ni" variant may be used.
 * tryGetProtectedRiderBackendExecutable hashes the bundled version file's canonical path together
 * with its text to choose a subfolder. It then checks that a marker file there names the same
 * version file and that the copied version file has the same text. The ".ni" image is looked for
 * only when the primary marker exists and the lazily read option allows it. Any failed check or
 * exception is logged and gives null.
 */
package com.jetbrains.rider

import com.intellij.ide.passwordSafe.impl.providers.EncryptionUtil
import com.intellij.ide.plugins.PluginManagerCore
import com.intellij.idea.AppMode
import com.intellij.openapi.application.impl.ApplicationInfoImpl
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.util.SystemInfo
import com.intellij.openapi.util.Version
import com.intellij.util.io.DigestUtil
import java.io.File
import kotlin.math.min

object CrossgenRunUtil {
  private const val CrossgenVersionFileName = "Rider.Backend.Crossgen.Version.txt"
  private const val MarkerFileName = "CrossgenMarker.txt"
  private const val BinCopiedMarkerFileName = "BinCopiedMarker.txt"
  private const val MaxHashLength = 31

  const val UseR2RImagesName = "rider.backend.use.r2r.images"
  /**
   * Read once, on first access to value; later changes to the option are not seen during this run.
   */
  val allowUseR2RImages: Lazy<Boolean> = lazy { readUseR2RImagesOption() }

  /**
   * Gives null on any platform except Windows; otherwise the path is
   * PROGRAMFILES\JetBrains\Rider\r2r\<build version string>.
   */
  fun getR2rDirWithBuildVersion(): File? {
    if (!SystemInfo.isWindows) return null
    return File(System.getenv("PROGRAMFILES"))
      .resolve("JetBrains")
      .resolve("Rider")
      .resolve("r2r")
      .resolve(buildVersionString())
  }

  private fun buildVersionString(): String {
    val application = ApplicationInfoImpl.getShadowInstance()
    // A missing micro or patch part counts as "0". The flag only triggers a warning and does not
    // change the string returned.
    val hasRedundantMicroAndPatch = run {
      val microVersion = application.microVersion ?: "0"
      val patchVersion = application.patchVersion ?: "0"
      microVersion != "0" || patchVersion != "0"
    }
    if (hasRedundantMicroAndPatch) {
      Logger.getInstance(CrossgenRunUtil::class.java).warn(
        "Odd product version detected: ${application.majorVersion}.${application.minorVersion}.${application.microVersion}.${application.patchVersion}. Ignoring micro and patch parts."
      )
    }
    val fullVersionString = application.fullVersion
    val version = Version.parseVersion(fullVersionString)
    return if (version == null) {
      Logger.getInstance(CrossgenRunUtil::class.java).error("Cannot parse version from string $fullVersionString. Falling back to the legacy algorithm.")
      "${application.majorVersion}.${application.minorVersion}.${application.microVersion ?: 0}.${application.patchVersion ?: 0}${if (application.isEAP) "EAP" else "R"}"
    } else {
      "${version.major}.${version.minor}.${version.bugfix}${if (application.isEAP) "EAP" else "R"}"
    }
  }

  fun tryGetProtectedRiderBackendExecutable(): ProtectedRiderBackendExecutable? {
    // Builds run from sources or dev builds never use the installed prebuilt images.
    if (PluginManagerCore.isRunningFromSources() || AppMode.isRunningFromDevBuild()) return null

    val startTime = System.nanoTime()
    try {
      val riderVersionPathFile = RiderEnvironment.getBundledFile(CrossgenVersionFileName)
      val versionFilePathCanonical = riderVersionPathFile.canonicalPath
      val riderVersion = riderVersionPathFile.readText()
      // The hash is the subfolder name, so a different install path or version text maps to a
      // different folder.
      val hash = computeVersionHash(versionFilePathCanonical, riderVersion)

      val r2rDirWithBuildVersion = getR2rDirWithBuildVersion()
      if (r2rDirWithBuildVersion == null) return null
      Logger.getInstance(CrossgenRunUtil::class.java).info("r2rDirWithBuildVersion: $r2rDirWithBuildVersion")

      val hashAndVersionDir = r2rDirWithBuildVersion.resolve(hash)

      var markerFile = hashAndVersionDir.resolve(MarkerFileName)

      var isCrossgenAttempted = true

      if (!markerFile.exists()) {
        Logger.getInstance(CrossgenRunUtil::class.java).warn("$MarkerFileName marker file doesn't exist (\"$markerFile\"). Falling back to $BinCopiedMarkerFileName")
        // Without the primary marker, only plain copied binaries are expected, so the ".ni" image
        // is never chosen.
        isCrossgenAttempted = false
        markerFile = hashAndVersionDir.resolve(BinCopiedMarkerFileName)
      }

      if (!markerFile.exists()) {
        Logger.getInstance(CrossgenRunUtil::class.java).warn("$BinCopiedMarkerFileName marker file doesn't exist (\"$markerFile\").")
        return null
      }

      // The marker's text is a path to the version file the folder was prepared for. It is
      // canonicalized and compared ignoring case, matching the case folding in computeVersionHash.
      val versionFilePathInMarker = File(markerFile.readText()).canonicalPath
      if (!versionFilePathInMarker.equals(versionFilePathCanonical, true)) {
        Logger.getInstance(CrossgenRunUtil::class.java).warn(
          "expected version file path: $versionFilePathCanonical is not equal to r2r version file path: $versionFilePathInMarker")
        return null
      }

      val r2rVersionFile = hashAndVersionDir.resolve(CrossgenVersionFileName)
      val r2rVersionFileContent = r2rVersionFile.readText()
      // This is an exact text comparison, so any difference, including whitespace, rejects the
      // folder.
      if (r2rVersionFileContent != riderVersion) {
        Logger.getInstance(CrossgenRunUtil::class.java).warn("r2rVersion: $r2rVersionFileContent is not equal to current: $riderVersion")
        return null
      }

      val exe = hashAndVersionDir.resolve(RiderEnvironment.riderBackendExecutableName)
      val niExe = findNiImage(isCrossgenAttempted, exe)
      // The flag is true only when the primary marker existed and the ".ni" image with its deps
      // file was found. Otherwise the plain executable in the hash folder is returned.
      return ProtectedRiderBackendExecutable(isCrossgenAttempted && niExe != null, niExe ?: exe)
    }
    catch (e: Throwable) {
      Logger.getInstance(CrossgenRunUtil::class.java).warn("Failed to get ni file", e)
      return null
    }
    finally {
      // Runs on every exit, including the early null returns.
      Logger.getInstance(CrossgenRunUtil::class.java).info("tryGetNiFile took ${(System.nanoTime() - startTime) / 1000000}ms")
    }
  }

  @Suppress("SameParameterValue")
  private fun computeVersionHash(versionFileCanonical: String, version: String): String {
    // Backslashes become slashes and the path is uppercased, so spellings of the same path that
    // differ only in case or separators hash alike. The SHA-1 hex, 40 characters, is cut to its
    // first 31 characters and uppercased.
    val input = versionFileCanonical.replace('\\', '/').uppercase() + version
    val determinedHash = DigestUtil.sha1Hex(EncryptionUtil.getUTF8Bytes(input))
    return determinedHash.substring(0, min(determinedHash.length, MaxHashLength)).uppercase()
  }

  private fun readUseR2RImagesOption() = NetCoreUtil.readBoolOption(UseR2RImagesName, true)

  private fun findNiImage(isCrossgenAttempted: Boolean, exe: File): File? {
    if (!isCrossgenAttempted) {
      return null
    }

    if (!allowUseR2RImages.value) {
      Logger.getInstance(CrossgenRunUtil::class.java).info("$UseR2RImagesName is false. Don't use r2r images.")
      return null
    }

    // For an executable "foo.exe" this checks "foo.ni.exe" and then "foo.ni.deps.json" in the same
    // folder. Both must exist.
    val niImage = File(exe.parentFile, "${exe.nameWithoutExtension}.ni.${exe.extension}")
    if (!niImage.exists()) {
      Logger.getInstance(CrossgenRunUtil::class.java).warn("$niImage doesn't exist")
      return null
    }
    val niDeps = File(exe.parentFile, "${exe.nameWithoutExtension}.ni.deps.json")
    if (!niDeps.exists()) {
      Logger.getInstance(CrossgenRunUtil::class.java).warn("$niDeps doesn't exist")
      return null
    }
    return niImage
  }
}
