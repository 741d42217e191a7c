/*
 * Reacts to Apple device events by asking the project's active device manager to refresh its
 * device list. Attach, detach, visibility and passcode-lock changes all trigger the same full
 * refresh, and the device passed in is ignored.
 */
package com.jetbrains.rider.macos

import com.intellij.openapi.project.Project
import com.jetbrains.cidr.execution.deviceSupport.AMDevice
import com.jetbrains.cidr.execution.deviceSupport.AMDeviceListener
import com.jetbrains.rider.run.devices.ActiveDeviceManager

class RiderAmDeviceUpdatesListener(private val project: Project) : AMDeviceListener {
    override fun deviceAttached(device: AMDevice) {
        refreshDevices()
    }

    override fun deviceDetached(device: AMDevice) {
        refreshDevices()
    }

    override fun deviceVisibilityUpdated(device: AMDevice) {
        refreshDevices()
    }

    override fun devicePasscodeStatusChanged(device: AMDevice, passcodeLocked: Boolean) {
        refreshDevices()
    }

    private fun refreshDevices() {
        // Events can arrive after the project has closed, and the project's services are not
        // looked up then.
        if (project.isDisposed) return
        val activeDeviceManager = ActiveDeviceManager.getInstance(project)
        activeDeviceManager.startRefreshingDevices()
    }
}
