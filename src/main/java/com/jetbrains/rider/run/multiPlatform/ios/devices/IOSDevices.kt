package com.jetbrains.rider.run.multiPlatform.ios.devices

import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.icons.AllIcons
import com.jetbrains.rider.run.devices.Device

/**
 * The OS an Apple device runs, named as in the simulator runtime ids (com.apple.CoreSimulator.SimRuntime.iOS-17-2).
 */
enum class IOSRuntimeType {
  iOS,
  tvOS,
  watchOS,
  xrOS
}

/**
 * An OS runtime: its type and version (null when the device does not tell it).
 */
data class IOSRuntime(val type: IOSRuntimeType, val version: String?)

/**
 * A family of Apple devices (UIDeviceFamily numbers 1 to 5).
 */
enum class IOSDeviceFamily {
  IPhone,
  IPad,
  TV,
  Watch,
  Mac
}

/**
 * A kind of device: its id (a device type id or a product name), its model identifier (e.g. iPhone15,2) and
 * the families it belongs to.
 */
data class IOSDeviceType(val id: String, val modelIdentifier: String?, val families: List<IOSDeviceFamily>) {
  constructor(id: String, modelIdentifier: String?, family: IOSDeviceFamily) : this(id, modelIdentifier, listOf(family))
}

/**
 * An Apple device to run on: a connected device (over USB or the network) or a simulator.
 */
class IOSDevice private constructor(
  name: String,
  id: String,
  val runtime: IOSRuntime,
  val type: IOSDeviceType,
  val architecture: String?,
  val isSimulator: Boolean,
  val isUsbConnected: Boolean,
) : Device(name, id) {
  override fun toString(): String = "$name (${runtime.type} ${runtime.version ?: "?"})"

  companion object {
    @JvmStatic
    fun connectedDevice(name: String, udid: String, runtime: IOSRuntime, type: IOSDeviceType, architecture: String?, usb: Boolean): IOSDevice =
      IOSDevice(name, udid, runtime, type, architecture, false, usb)

    @JvmStatic
    fun simulator(name: String, udid: String, runtime: IOSRuntime, type: IOSDeviceType, architecture: String?): IOSDevice =
      IOSDevice(name, udid, runtime, type, architecture, true, false)
  }
}

/**
 * The simulators as a kind of run target.
 */
object IOSSimulatorKind {
  /**
   * The device chooser's entry when no simulator can be listed, telling why.
   */
  class SimulatorIssueAction(text: String) : AnAction(text, null, AllIcons.General.Warning) {
    override fun update(e: AnActionEvent) {
      e.presentation.isEnabled = false
    }

    override fun actionPerformed(e: AnActionEvent) = Unit
  }
}
