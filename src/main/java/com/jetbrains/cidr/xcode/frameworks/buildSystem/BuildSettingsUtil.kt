/*
 * Gathers the compilers that apply to a build configuration for a given SDK, and loads build
 * setting descriptions from the first readable layout file. collectConfigurationCompilers seeds a
 * LinkedHashSet with the clang, clang analyzer and osacompile compilers that the platform finds.
 * It then adds the compilers matched to each source file type of the configuration's targets, all
 * looked up in the platform's domain. The set keeps insertion order and drops duplicates.
 */
package com.jetbrains.cidr.xcode.frameworks.buildSystem

import com.intellij.util.containers.ContainerUtil
import com.jetbrains.cidr.xcode.XCLog
import com.jetbrains.cidr.xcode.frameworks.AppleFileType
import com.jetbrains.cidr.xcode.frameworks.AppleSdk
import com.jetbrains.cidr.xcode.model.PBXProjectFile
import com.jetbrains.cidr.xcode.model.PBXTarget
import com.jetbrains.cidr.xcode.model.XCBuildConfiguration
import java.io.IOException
import java.nio.file.Files
import java.nio.file.Path

fun collectConfigurationCompilers(configuration: XCBuildConfiguration, sdk: AppleSdk): Collection<AppleCompiler> {
  val targets = configuration.targets
  // With no targets, even the fixed compilers are skipped and the list is empty.
  if (targets.isEmpty()) {
    return emptyList()
  }

  val domain = sdk.platform.domain

  val compilers = LinkedHashSet<AppleCompiler>()

  ContainerUtil.addAllNotNull(
    compilers,
    sdk.platform.findCompiler("com.apple.compilers.llvm.clang.1_0", domain),
    sdk.platform.findCompiler("com.apple.compilers.llvm.clang.1_0.analyzer", domain),
    sdk.platform.findCompiler("com.apple.compilers.osacompile", domain),
  )

  val projectFile = configuration.file

  // Types are merged into one set first, so a type shared by several targets is looked up once.
  targets.asSequence()
    .mapNotNull { targetSourceFileTypes(projectFile, it) }
    .flatten()
    .toSet()
    .forEach {
      compilers.addAll(
        sdk.platform.findCompilersForFileType(
          it,
          domain
        )
      )
    }

  return compilers
}

fun loadDescriptionsLayout(vararg layoutFiles: Path): BuildSettingDescriptions? {
  for (layoutFile in layoutFiles) {
    // Missing paths and directories are skipped silently, while read failures are logged and the
    // next path is tried.
    if (!Files.exists(layoutFile) || Files.isDirectory(layoutFile)) continue
    try {
      return BuildSettingDescriptions(layoutFile)
    }
    catch (e: IOException) {
      XCLog.LOG.warn("Cannot read build settings layout file: $layoutFile", e)
    }
  }
  return null
}

private fun targetSourceFileTypes(file: PBXProjectFile, target: PBXTarget): Collection<AppleFileType> = file.getTargetSourceFileTypes(target) ?: emptyList()
