package com.jetbrains.cidr.execution

import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.intellij.util.containers.MultiMap
import com.intellij.util.io.HttpRequests
import com.jetbrains.cidr.execution.simulatorSupport.SimulatorRuntime
import com.jetbrains.cidr.xcode.XCLog
import com.jetbrains.cidr.xcode.frameworks.ApplePlatform
import com.jetbrains.cidr.xcode.frameworks.AppleSdk
import com.jetbrains.cidr.xcode.frameworks.AppleSdkManager
import com.jetbrains.cidr.xcode.plist.Plist
import com.jetbrains.cidr.xcode.plist.PlistDriver

@Service(Service.Level.APP)
class XcodeSimulatorsOnlineIndexPreferredPlatformBuildForSdkBuild : PreferredPlatformBuildForSdkBuild {
  companion object {
    @JvmField
    val Provider = PreferredPlatformBuildForSdkBuildProvider {
      service<XcodeSimulatorsOnlineIndexPreferredPlatformBuildForSdkBuild>()
    }

    private fun fetchSdkToSimulatorMappings(): List<Plist>? {
      // The system property cidr.simulators.index.url points the index at another server or a file: URL.
      val request = HttpRequests.request(System.getProperty("cidr.simulators.index.url") ?: SIMULATORS_DOWNLOADABLE_INDEX_URL)
      // Any network or parse failure becomes null, which the caller treats as "index unavailable".
      val mappings = runCatching {
        request.connect { PlistDriver.readAnyFormatSafe(it.inputStream) }
      }.getOrNull()?.get("sdkToSimulatorMappings") as? List<*>
      // Entries that are not dictionaries are skipped.
      return mappings?.mapNotNull { it as? Plist }
    }

    /**
     * Base platform name followed by the full SDK version, matched against "sdkIdentifier" in the
     * index.
     */
    private fun AppleSdk.identifier(): String =
      platform.basePlatform.name + fullVersion

    /**
     * Finds platforms that have matching builds for the given SDKs and simulator runtimes.
     *
     * This function cross-references SDK build versions with simulator runtime build versions
     * using Apple's SDK-to-simulator mappings index. If the index cannot be obtained, all given platforms are returned.
     *
     * @param platformsRuntimes MultiMap where keys are platform types supported by the simulator runtimes,
     *                          and values are simulator runtimes supporting those platforms.
     * @see fetchSdkToSimulatorMappings
     */
    private fun findPlatformsWithMatchingBuilds(
      platformsRuntimes: MultiMap<ApplePlatform.Type, SimulatorRuntime>,
    ): Set<ApplePlatform.Type> {
      return buildSet {
        val platforms = platformsRuntimes.keySet().toSet()

        // Without the index nothing is filtered out: every platform that has runtimes counts as
        // available.
        val sdkToSimulatorMappings = fetchSdkToSimulatorMappings() ?: run {
          XCLog.LOG.warn("Failed to obtain fresh sdkToSimulatorMappings")
          return platforms
        }

        for (platform in platforms) {
          val sdks = AppleSdkManager.getInstance().findSdksForPlatform(platform)
          // A platform with no installed SDK is never added, so its runtimes are filtered out.
          if (sdks.isEmpty()) continue
          val runtimes = platformsRuntimes[platform]

          // Check if there's a matching mapping entry
          val hasMatch = sdks.any { sdk ->
            runtimes.any { runtime ->
              sdkToSimulatorMappings.any { mapping ->
                mapping["sdkBuildUpdate"] == sdk.buildVersion &&
                  mapping["sdkIdentifier"] == sdk.identifier() &&
                  mapping["simulatorBuildUpdate"] == runtime.buildVersion
              }
            }
          }

          if (hasMatch) {
            add(platform)
          }
        }
      }
    }
  }

  /**
   * Performs a network request on every call.
   */
  override fun filterRuntimesWithAvailablePlatforms(runtimes: List<SimulatorRuntime>): List<SimulatorRuntime> {
    val platformsRuntimes = runtimes.groupBySupportedPlatformType()
    val supportedPlatformsTypes = findPlatformsWithMatchingBuilds(platformsRuntimes)

    // A runtime whose device families map to no platform type has an empty set and is always kept.
    return runtimes.filter { runtime ->
      // A runtime is kept only if every platform type it supports is available.
      supportedPlatformsTypes.containsAll(runtime.supportedPlatformTypes)
    }
  }
}
