/*
 * Converts a simulator configuration into an IOSDevice, or null when it cannot be converted.
 */
package com.jetbrains.rider.macos.utils

import com.intellij.openapi.diagnostic.Logger
import com.jetbrains.cidr.execution.simulatorSupport.Xcode6SimulatorConfiguration
import com.jetbrains.rider.run.multiPlatform.ios.devices.IOSDevice
import com.jetbrains.rider.run.multiPlatform.ios.devices.IOSDeviceFamily
import com.jetbrains.rider.run.multiPlatform.ios.devices.IOSDeviceType
import com.jetbrains.rider.run.multiPlatform.ios.devices.IOSRuntime
import com.jetbrains.rider.run.multiPlatform.ios.devices.IOSRuntimeType
import com.jetbrains.rider.run.multiPlatform.ios.sessions.IOSSessionHandler
import com.jetbrains.rider.run.multiPlatform.ios.sessions.utils.RemoteAmDeviceTransforming

/**
 * Logs under the IOSSessionHandler category.
 */
private val logger = Logger.getInstance(IOSSessionHandler::class.java)

fun Xcode6SimulatorConfiguration.toIOSDevice(): IOSDevice? {
  try {
    // Reads the named group "runtimeType" from the runtime id.
    val matchResult = RemoteAmDeviceTransforming.RUNTIME_TYPE_MATCHER.find(this.runtime.id)
    val runtimeTypeString = matchResult?.groups?.get("runtimeType")?.value
    if (runtimeTypeString == null) {
      logger.error("Can not parse runtime type ${this.runtime.id}")
      return null
    }
    // valueOf throws for text that is not an IOSRuntimeType name; the catch below turns that into
    // a logged error and null.
    val runtimeType = IOSRuntimeType.valueOf(runtimeTypeString)
    val iosRuntime = IOSRuntime(runtimeType, this.version)
    // Numeric family codes 1 to 5 map to iPhone, iPad, TV, Watch and Mac; any other code maps to
    // iPhone.
    val deviceFamilies = this.deviceType.supportedDeviceFamilies.map {
      when (it) {
        1 -> IOSDeviceFamily.IPhone
        2 -> IOSDeviceFamily.IPad
        3 -> IOSDeviceFamily.TV
        4 -> IOSDeviceFamily.Watch
        5 -> IOSDeviceFamily.Mac
        else -> IOSDeviceFamily.IPhone
      }
    }
    val deviceType = IOSDeviceType(this.deviceType.id, this.deviceType.modelIdentifier, deviceFamilies)
    return IOSDevice.simulator(this.name, this.udid, iosRuntime, deviceType, this.launchArchitecture.id)
  } catch (t: Throwable) {
    logger.error(t)
    return null
  }
}
