/*
 * Runs on project open to manage ReadyToRun (R2R) images of the bundled backend binaries. Test,
 * TeamCity and debug environments are skipped. On Windows x64, a coroutine bound to the project
 * lifetime cleans up the build-versioned R2R directory, and any exception is logged rather than
 * propagated. runCrossgenIfNeeded checks a chain of preconditions before having crossgen compile
 * the bin directory into that R2R directory, and both paths hand the actual work to the UI
 * context.
 */
package com.jetbrains.rider.crossgen

import com.intellij.openapi.diagnostic.getOrLogException
import com.intellij.openapi.diagnostic.thisLogger
import com.intellij.openapi.project.Project
import com.intellij.openapi.rd.util.launchBackground
import com.intellij.openapi.rd.util.withUiContext
import com.intellij.openapi.startup.ProjectActivity
import com.intellij.openapi.util.SystemInfo
import com.intellij.util.system.CpuArch
import com.jetbrains.rd.platform.util.lifetime
import com.jetbrains.rider.CrossgenRunUtil
import com.jetbrains.rider.RiderEnvironment
import com.jetbrains.rider.inTests.applicationIsPlayBackTestMode
import com.jetbrains.rider.model.CrossgenArgs
import com.jetbrains.rider.model.InstructionSet
import java.util.EnumSet

class CrossgenAutoInstallActivity : ProjectActivity {
    override suspend fun execute(project: Project) {
        if (RiderEnvironment.isUnderTeamCity || RiderEnvironment.isRiderForDebug || applicationIsPlayBackTestMode) {
            thisLogger().info("Rider is in a test or debug environment. We should not run auto crossgen")
            return
        }
        if (SystemInfo.isWindows && CpuArch.isIntel64()) {
            project.lifetime.launchBackground {
                // Failures are only logged
                val logger = thisLogger()
                // runCatching on the logger receiver still catches whatever runCleanUp throws, so
                // the background job ends quietly instead of failing.
                logger.runCatching { runCleanUp(project) }.getOrLogException(logger)
            }
            return
        }
        thisLogger().info("At the moment crossgen is only supported for windows x64")
    }

    internal suspend fun runCrossgenIfNeeded(project: Project) {
        if (!CrossgenRunUtil.allowUseR2RImages.value) {
            thisLogger().info("rider.backend.use.r2r.images is false. Don't run crossgen.")
            return
        }
        val backendExe = CrossgenRunUtil.tryGetProtectedRiderBackendExecutable()
        // A non-null executable means the R2R images already exist, so running crossgen would
        // repeat work.
        if (backendExe != null) {
            thisLogger().info("R2R images are already created. No need to run crossgen")
            return
        }
        // Without a versioned R2R directory there is no target, so the method returns without
        // logging.
        val r2rDir = CrossgenRunUtil.getR2rDirWithBuildVersion()?.canonicalPath ?: return
        val binDirPath = RiderEnvironment.getBundledBinDir().canonicalPath
        // This is a prefix match on canonical paths: if the bin dir lies inside the R2R directory,
        // the backend already runs from R2R output, and compiling it into itself is refused.
        if (binDirPath.startsWith(r2rDir)) {
            thisLogger().warn("binDir: $binDirPath is already in the r2r $r2rDir folder")
            return
        }

        // Only Intel64 gets the sse2 instruction set; other architectures pass an empty set.
        val crossgenArgs = CrossgenArgs(
            binDirPath,
            r2rDir,
            if (CpuArch.isIntel64()) EnumSet.of(InstructionSet.sse2) else EnumSet.noneOf(InstructionSet::class.java),
            false,
            false
        )

        thisLogger().info("Run crossgen for $binDirPath")
        withUiContext(action = CrossgenAutoInstallActivityRunCrossgenIfNeededClosure2(project, crossgenArgs))
    }

    private suspend fun runCleanUp(project: Project) {
        // Cleanup is skipped without a log entry when no R2R directory path can be resolved.
        val r2rDirPath = CrossgenRunUtil.getR2rDirWithBuildVersion()?.canonicalPath ?: return

        thisLogger().info("Run cleanup for $r2rDirPath")
        withUiContext(action = CrossgenAutoInstallActivityRunCleanUpClosure2(project, r2rDirPath))
    }

}
