/*
 * Helpers that map simulator runtimes to Apple platform types. supportedPlatformTypes passes each
 * supported device family through SimulatorConfiguration.getPlatformTypeForFamily, drops families
 * with no type, and keeps the rest in an insertion-ordered set. groupBySupportedPlatformType files
 * every runtime under each of its types, so a runtime that supports two types appears under both.
 */
@file:JvmName("PreferredPlatformBuildForSdkBuildKt")

package com.jetbrains.cidr.execution

import com.intellij.util.containers.MultiMap
import com.jetbrains.cidr.execution.simulatorSupport.SimulatorConfiguration
import com.jetbrains.cidr.execution.simulatorSupport.SimulatorRuntime
import com.jetbrains.cidr.xcode.frameworks.ApplePlatform

internal const val SIMULATORS_DOWNLOADABLE_INDEX_URL = "https://devimages-cdn.apple.com/downloads/xcode/simulators/index2.dvtdownloadableindex"

internal val SimulatorRuntime.supportedPlatformTypes: Set<ApplePlatform.Type>
  get() = supportedDeviceFamilies.mapNotNullTo(LinkedHashSet<ApplePlatform.Type>()) { deviceFamily ->
    SimulatorConfiguration.getPlatformTypeForFamily(deviceFamily)
  }

internal fun List<SimulatorRuntime>.groupBySupportedPlatformType(): MultiMap<ApplePlatform.Type, SimulatorRuntime> =
  MultiMap<ApplePlatform.Type, SimulatorRuntime>().apply {
    for (runtime in this@groupBySupportedPlatformType) {
      for (type in runtime.supportedPlatformTypes) {
        putValue(type, runtime)
      }
    }
  }
