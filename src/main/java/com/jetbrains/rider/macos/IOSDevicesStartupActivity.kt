package com.jetbrains.rider.macos

import com.intellij.openapi.application.EDT
import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project
import com.intellij.openapi.startup.ProjectActivity
import com.intellij.util.system.OS
import com.jetbrains.rider.run.configurations.multiPlatform.ios.IOSConnectionSessionHost
import com.jetbrains.rider.run.devices.ActiveDeviceManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext

/**
 * At project open: the device refresher starts (the device framework, the chosen device sent to the backend), and the
 * session with this computer gives the project its devices to run on: on a Mac its simulators and connected devices, and
 * reports its configuration problems.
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
    // on a Mac, what keeps the session from its devices (the device framework's error) is shown in the problems view
    if (OS.CURRENT == OS.macOS) withContext(Dispatchers.EDT) { session.reportConfigurationProblems() }
  }
}
