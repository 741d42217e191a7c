/*
 * Converts a connected AMDevice into an IOSDevice, mapping its hardware type to a runtime type and
 * device family and carrying over name, identifier, version, product type, CPU architecture and
 * USB state.
 */
package com.jetbrains.rider.macos.utils

import com.jetbrains.cidr.execution.deviceSupport.AMDevice
import com.jetbrains.rider.run.multiPlatform.ios.devices.IOSDevice
import com.jetbrains.rider.run.multiPlatform.ios.devices.IOSDeviceFamily
import com.jetbrains.rider.run.multiPlatform.ios.devices.IOSDeviceType
import com.jetbrains.rider.run.multiPlatform.ios.devices.IOSRuntime
import com.jetbrains.rider.run.multiPlatform.ios.devices.IOSRuntimeType

fun AMDevice.toIOSDevice(): IOSDevice {
  // Any type not listed below falls back to iOS on an iPhone family.
  val (runtimeType, deviceFamily) = when (deviceType) {
    AMDevice.Type.IPHONE -> Pair(IOSRuntimeType.iOS, IOSDeviceFamily.IPhone)
    AMDevice.Type.IPAD -> Pair(IOSRuntimeType.iOS, IOSDeviceFamily.IPad)
    AMDevice.Type.TV -> Pair(IOSRuntimeType.tvOS, IOSDeviceFamily.TV)
    AMDevice.Type.WATCH -> Pair(IOSRuntimeType.watchOS, IOSDeviceFamily.Watch)
    else -> Pair(IOSRuntimeType.iOS, IOSDeviceFamily.IPhone)
  }
  // productVersion is used when present, otherwise osVersion fills the runtime version.
  return IOSDevice.connectedDevice(this.name, this.deviceIdentifier,
                                   IOSRuntime(runtimeType, this.productVersion ?: this.osVersion),
                                   IOSDeviceType(this.name, this.productType, deviceFamily),
                                   this.cpuArchitecture, this.hasUsbConnection())
}
