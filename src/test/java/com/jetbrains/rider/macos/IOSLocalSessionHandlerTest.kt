/*
 * Exercises IOSLocalSessionHandler on a host started in the sandbox with a project whose parts are
 * registered but that is never opened. A shell script named mlaunch echoes its arguments, so the
 * command line built by runDeviceWithDebuggingInternal can be compared as text. A loopback socket
 * held open keeps one port taken, and getFreePort must return a port after it. The last checks
 * cover the handler's answers on a computer where the device framework reports that Xcode was not
 * found.
 */
package com.jetbrains.rider.macos

import com.intellij.execution.process.CapturingProcessHandler
import com.intellij.openapi.project.impl.ProjectImpl
import com.intellij.openapi.util.Disposer
import com.jetbrains.cidr.execution.JBDeviceFramework
import com.jetbrains.cidr.execution.JBDeviceFrameworkError
import com.jetbrains.rd.util.lifetime.LifetimeDefinition
import com.jetbrains.rider.run.RiderRunBundle
import com.jetbrains.rider.run.configurations.multiPlatform.ios.IOSConnectionSessionHost
import com.jetbrains.rider.run.multiPlatform.ios.IOSDeploymentInfo
import com.jetbrains.rider.run.multiPlatform.ios.IOSProfileState
import com.jetbrains.rider.run.multiPlatform.ios.devices.IOSDevice
import com.jetbrains.rider.run.multiPlatform.ios.devices.IOSDeviceFamily
import com.jetbrains.rider.run.multiPlatform.ios.devices.IOSDeviceType
import com.jetbrains.rider.run.multiPlatform.ios.devices.IOSRuntime
import com.jetbrains.rider.run.multiPlatform.ios.devices.IOSRuntimeType
import com.jetbrains.rider.settings.startHost
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.attribute.PosixFilePermissions

/** The local iOS session: a launch with the debugger's port on a free port of this computer, and its setup problem where this computer has no Xcode. */
class IOSLocalSessionHandlerTest {
  @TempDir
  lateinit var sandbox: Path

  @Test
  fun `an app is launched on a simulator with the debugger on a free port, and a missing Xcode is the setup problem`() {
    val launcher = startHost(sandbox)
    val project = ProjectImpl(sandbox.resolve("App.sln")).also {
      Disposer.register(launcher.application, it)
      launcher.descriptor.registerProjectParts(it)
    }
    // The connection host wraps the same project as the handler.
    val session = IOSLocalSessionHandler(project, IOSConnectionSessionHost(project))
    // The script prints all its arguments on one line separated by spaces; the trim below drops
    // the newline and the trailing space that --verbose brings.
    val mlaunch = Files.writeString(sandbox.resolve("mlaunch"), "#!/bin/sh\necho \"$@\"\n")
    // The script needs execute permission to run; setPosixFilePermissions throws
    // UnsupportedOperationException on a file system with no POSIX view.
    Files.setPosixFilePermissions(mlaunch, PosixFilePermissions.fromString("rwxr-xr-x"))
    val phone = IOSDevice.simulator("iPhone 15", "UDID-1", IOSRuntime(IOSRuntimeType.iOS, "17.2"),
                                    IOSDeviceType("com.apple.CoreSimulator.SimDeviceType.iPhone-15", "iPhone15,4", IOSDeviceFamily.IPhone), "arm64")

    // Binding to port 0 lets the system pick a free port, and the socket stays bound for the whole
    // block so that port stays taken.
    ServerSocket().use { taken ->
      taken.bind(InetSocketAddress(InetAddress.getLoopbackAddress(), 0))
      // The search starts at the taken port; the check accepts any of the next 99 ports, for
      // example 50001 to 50099 after 50000.
      val port = runBlocking { session.getFreePort(taken.localPort) }
      assertTrue(port in taken.localPort + 1..taken.localPort + 99, "$port after ${taken.localPort}")
      // The cast throws unless the handler is a CapturingProcessHandler, whose runProcess collects
      // stdout.
      val handler = runBlocking {
        session.runDeviceWithDebuggingInternal(IOSDeploymentInfo(mlaunch.toString(), "/Xcode/Developer"), phone,
                                               IOSProfileState.IOSAppInfo("com.example.app", "/out/App.app"), IOSDebuggingPorts(port),
                                               LifetimeDefinition(), mapOf("MONO_LOG" to "debug"), "--verbose ")
      } as CapturingProcessHandler
      // The expected order is SDK root, the app to launch on the simulator, the device by UDID,
      // each variable as --setenv, the debugger port as an app argument, and then the extra
      // arguments.
      assertEquals("--sdkroot /Xcode/Developer --launchsim /out/App.app --device :v2:udid=UDID-1 --setenv=MONO_LOG=debug --argument=-monodevelop-port=$port --verbose",
                   handler.runProcess(10_000).stdout.trim())
    }

    // no Xcode on this computer: the session says so, and its missing-device entry leads to the problems view
    assertEquals(JBDeviceFrameworkError.XCODE_NOT_FOUND, JBDeviceFramework.instance.error)
    // The message comes from the bundle, so these checks don't depend on its wording.
    val noXcode = RiderRunBundle.message("invalid.xcode.installation.message")
    // With no Xcode, checkConfiguration and the missing-device action carry the same message, and
    // no configuration problems are reported.
    assertEquals(noXcode, session.checkConfiguration()!!.message)
    assertEquals(noXcode, session.getMissingConnectedDevicesAction()!!.templatePresentation.text)
    assertTrue(session.getConfigurationProblemsToReport().isEmpty())
  }
}
