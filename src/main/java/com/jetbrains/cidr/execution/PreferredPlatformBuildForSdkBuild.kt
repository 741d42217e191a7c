package com.jetbrains.cidr.execution

import com.jetbrains.cidr.execution.simulatorSupport.SimulatorRuntime

/**
 * Sealed, so every implementation lives in this module.
 */
sealed interface PreferredPlatformBuildForSdkBuild {
  /**
   * Accepts a list of runtimes installed in the domain of a toolchain,
   * and filters out those runtimes that belong to platforms that are not suitable for the toolchain.
   *
   * @param runtimes A list of runtimes that are installed in the domain of the toolchain.
   * @return A subset of the [runtimes] list that is compatible/usable with the selected Xcode.
   */
  fun filterRuntimesWithAvailablePlatforms(runtimes: List<SimulatorRuntime>): List<SimulatorRuntime>
}
