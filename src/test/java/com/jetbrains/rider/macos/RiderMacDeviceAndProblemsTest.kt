/*
 * Starts a host in the sandbox and registers a project's parts on it without opening it, then
 * drives two Mac paths. Device attach and detach events are published on the application message
 * bus's AMDeviceManager topic, and the device manager must then read a device source the test
 * controls again. A problems-view command action is found among the handlers and run as a shell
 * command, and a restart must then be offered on the console.
 */
package com.jetbrains.rider.macos

import com.intellij.idea.HostConsole
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.project.impl.ProjectImpl
import com.intellij.openapi.util.Disposer
import com.intellij.ui.mac.foundation.Foundation
import com.jetbrains.cidr.execution.deviceSupport.AMDevice
import com.jetbrains.cidr.execution.deviceSupport.AMDeviceManager
import com.jetbrains.cidr.execution.deviceSupport.AMDevicePairingStatus
import com.jetbrains.rd.ide.model.RdProblemsViewExecuteCommandAction
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.resharper.model.awaitTrue
import com.jetbrains.rider.problemsView.actions.handlers.RiderProblemsViewActionsHandler
import com.jetbrains.rider.run.devices.ActiveDeviceManager
import com.jetbrains.rider.run.devices.Device
import com.jetbrains.rider.settings.startHost
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.io.ByteArrayOutputStream
import java.io.PrintStream
import java.nio.file.Files
import java.nio.file.Path

/** Jobs of the Mac support the descriptor joins to the host: device events and the problems view's commands. */
class RiderMacDeviceAndProblemsTest {
  @TempDir
  lateinit var sandbox: Path

  /**
   * The project is disposed with the application; its solution file is never written.
   */
  private fun openProject(): ProjectImpl {
    val launcher = startHost(sandbox)
    return ProjectImpl(sandbox.resolve("App.sln")).also {
      Disposer.register(launcher.application, it)
      launcher.descriptor.registerProjectParts(it)
    }
  }

  @Test
  fun `an attached or detached device makes the project read its devices again`() {
    val project = openProject()
    val phone = Device("iPhone", "UDID-1")
    // The source reads this variable on every call, so setting it before each event decides what
    // the next read finds.
    var attached = listOf<Device>()
    ActiveDeviceManager.getInstance(project).addDeviceSource(Lifetime.Eternal) { attached }
    // The device is built on an empty Foundation dictionary; the expected list comes from the
    // source above, not from this device.
    val device = AMDevice(Foundation.toID(mapOf<String, Any>()), true, AMDevicePairingStatus(true, false))
    // syncPublisher calls each subscribed listener directly when a method is invoked on it.
    val devices = ApplicationManager.getApplication().messageBus.syncPublisher(AMDeviceManager.DEVICE_LISTENER_TOPIC)

    attached = listOf(phone)
    devices.deviceAttached(device)
    // Polled, not checked at once, because the device list need not change within the event call.
    awaitTrue("the attached device listed") { ActiveDeviceManager.getInstance(project).devices.value == listOf(phone) }
    attached = emptyList()
    devices.deviceDetached(device)
    awaitTrue("the detached device gone") { ActiveDeviceManager.getInstance(project).devices.value.isEmpty() }
  }

  @Test
  fun `a problem's fix command runs, then a restart is offered`() {
    val out = ByteArrayOutputStream()
    HostConsole.output = PrintStream(out, true)
    // The answer 2 is queued before the handler runs, for a console prompt read from
    // HostConsole.input.
    HostConsole.input = "2\n".byteInputStream().bufferedReader()
    val project = openProject()
    val fixed = sandbox.resolve("fixed")
    // The command touches a file in the sandbox, so its effect shows as that file existing.
    val action = RdProblemsViewExecuteCommandAction("Fix permissions", listOf("/bin/sh", "-c", "touch '$fixed'"), false, null)

    // findHandler picks a handler by the action; !! fails if none takes it.
    val handler = RiderProblemsViewActionsHandler.findHandler(action)!!
    assertEquals("Fix permissions", handler.present(action))
    handler.execute(action, project)
    assertTrue(Files.exists(fixed))
    // The restart offer is printed on the console.
    assertTrue(out.toString().contains("[Restart Required]"), out.toString())
  }
}
