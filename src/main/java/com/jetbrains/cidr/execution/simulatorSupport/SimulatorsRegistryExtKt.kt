/*
 * Extension checks telling whether any simulator configuration, or any runtime, lists the given
 * device family; both return false when the collection is empty.
 */
@file:JvmName("SimulatorsRegistryExtKt")

package com.jetbrains.cidr.execution.simulatorSupport

fun SimulatorsRegistry.hasSupportedSimulators(deviceFamily: Int): Boolean {
  return configurations.any { it.supportedDeviceFamilies.contains(deviceFamily) }
}

fun SimulatorsRegistry.hasSupportedSimulatorRuntime(deviceFamily: Int): Boolean {
  return runtimes.any { it.supportedDeviceFamilies.contains(deviceFamily) }
}
