package com.jetbrains.rider.macos

import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project
import com.intellij.openapi.startup.ProjectActivity
import com.intellij.util.system.OS
import com.jetbrains.rider.run.configurations.multiPlatform.ios.IOSConnectionSessionHost
import com.jetbrains.rider.run.devices.ActiveDeviceManager
import kotlinx.coroutines.runBlocking

/**
 * At project open: the device refresher starts (the device framework, the chosen device sent to the backend), and the
 * session with this computer gives the project its devices to run on: on a Mac its simulators and connected devices.
 */
class IOSDevicesStartupActivity : ProjectActivity {
  override suspend fun execute(project: Project) {
    project.service<IOSDevicesRefresher>()
    val session = IOSLocalSessionHandler(project, IOSConnectionSessionHost(project))
    val devices = ActiveDeviceManager.getInstance(project)
    devices.addDeviceSource(session.lifetime) {
      if (OS.CURRENT != OS.macOS) emptyList() else runBlocking { session.getSimulators() } + session.getConnectedDevices()
    }
    devices.startRefreshingDevices()
  }
}
