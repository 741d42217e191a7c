/*
 * Keeps the solution model's current Apple device in step with the IDE's active run device, with
 * one instance per project. Construction first forces the device framework singleton into
 * existence. It then defers subscribing to active-device changes to a later turn of the UI event
 * queue. Each change maps the connected IOSDevice to an RdAppleDevice, or to null, and the result
 * is written to the model property, again through the UI event queue.
 */
package com.jetbrains.rider.macos

import com.intellij.openapi.components.Service
import com.intellij.openapi.project.Project
import com.intellij.openapi.rd.util.lifetime
import com.intellij.platform.ide.progress.runWithModalProgressBlocking
import com.intellij.util.application
import com.jetbrains.cidr.execution.JBDeviceFramework
import com.jetbrains.rd.util.reactive.IProperty
import com.jetbrains.rider.model.RdAppleDevice
import com.jetbrains.rider.model.xamarinFeaturesModel
import com.jetbrains.rider.projectView.solution
import com.jetbrains.rider.run.RiderRunBundle
import com.jetbrains.rider.run.devices.ActiveDeviceManager
import com.jetbrains.rider.run.devices.ActiveDeviceView
import com.jetbrains.rider.run.devices.ConnectedDeviceView
import com.jetbrains.rider.run.multiPlatform.ios.devices.IOSDevice

@Service(Service.Level.PROJECT)
class IOSDevicesRefresher(private val project: Project) {

    /**
     * On the UI thread the framework is created under a modal progress dialog, so the blocking
     * work shows progress. On any other thread it is created directly.
     */
    init {
        if (application.isDispatchThread)
            runWithModalProgressBlocking(project,
                    RiderRunBundle.message("rider.IOSDevicesRefresher.progress.title.initialize.xcode.communication.services")) {
                initJBDeviceFramework()
            }
        else
            initJBDeviceFramework()

        application.invokeLater {
            observeActiveDevice(this)
        }
    }

    /**
     * Yields null unless architecture, model identifier and runtime version are all present. For
     * example, a device with a null architecture is reported as no device rather than as a partial
     * record.
     */
    private fun toAppleDevice(device: IOSDevice?): RdAppleDevice? {
        if (device == null) return null
        val arch = device.architecture
        val modelId = device.type.modelIdentifier
        val runtime = device.runtime.type.name
        val version = device.runtime.version
        if (arch == null || modelId == null || version == null)
            return null
        return RdAppleDevice(device.name, arch, modelId, runtime, version)
    }

    companion object {
        fun initJBDeviceFramework() {
            JBDeviceFramework.instance
        }

        /**
         * The subscription is bound to the project lifetime, so it ends when the project closes. A
         * project already disposed by the time this deferred call runs is skipped.
         */
        private fun observeActiveDevice(refresher: IOSDevicesRefresher) {
            if (refresher.project.isDisposed) return

            val connectionContext = refresher.project.solution.xamarinFeaturesModel.currentAppleDevice

            val activeDeviceManager = ActiveDeviceManager.getInstance(refresher.project)
            activeDeviceManager.activeDeviceView
                    .advise(refresher.project.lifetime) { onActiveDeviceChanged(refresher, connectionContext, it) }
        }

        /**
         * A view that is not a ConnectedDeviceView, or a connected device that is not an
         * IOSDevice, maps to null and so clears the current device.
         */
        private fun onActiveDeviceChanged(refresher: IOSDevicesRefresher, connectionContext: IProperty<RdAppleDevice?>, activeDeviceView: ActiveDeviceView) {
            val device = (activeDeviceView as? ConnectedDeviceView)?.device
            val deviceModel = refresher.toAppleDevice(device as? IOSDevice)
            application.invokeLater { setCurrentDevice(connectionContext, deviceModel) }
        }

        private fun setCurrentDevice(connectionContext: IProperty<RdAppleDevice?>, deviceModel: RdAppleDevice?) {
            connectionContext.value = deviceModel
        }
    }
}
