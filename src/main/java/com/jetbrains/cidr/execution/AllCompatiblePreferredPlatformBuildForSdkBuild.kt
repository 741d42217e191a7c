/*
 * Test-only PreferredPlatformBuildForSdkBuild that does no filtering and returns the runtime list
 * unchanged, plus a provider that always yields this same object.
 */
package com.jetbrains.cidr.execution

import com.jetbrains.cidr.execution.simulatorSupport.SimulatorRuntime
import org.jetbrains.annotations.TestOnly

@TestOnly
data object AllCompatiblePreferredPlatformBuildForSdkBuild : PreferredPlatformBuildForSdkBuild {
  override fun filterRuntimesWithAvailablePlatforms(runtimes: List<SimulatorRuntime>): List<SimulatorRuntime> = runtimes

  @TestOnly
  @JvmField
  val Provider: PreferredPlatformBuildForSdkBuildProvider =
    PreferredPlatformBuildForSdkBuildProvider { AllCompatiblePreferredPlatformBuildForSdkBuild }
}
