package com.jetbrains.rider.macos

import com.intellij.idea.HostLauncher
import com.jetbrains.cidr.xcode.XcodeBase
import com.jetbrains.cidr.xcode.frameworks.AppleSdkManager
import com.jetbrains.cidr.xcode.model.XcodeTestProjects
import com.jetbrains.resharper.model.awaitTrue
import com.intellij.openapi.project.impl.ProjectImpl
import com.intellij.openapi.util.Disposer
import com.jetbrains.rider.settings.startHost
import com.jetbrains.rider.run.devices.ActiveDeviceManager
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.nio.file.Files
import java.nio.file.Path

/** At project open the session with this Mac lists its simulators as the project's devices to run on. */
class IOSDevicesStartupTest {
  @TempDir
  lateinit var dir: Path

  @Test
  fun `a simulator of this Mac is listed as a device when the project opens`() {
    // the toolkit looks for Xcode only on macOS; this JVM runs this test class alone
    System.setProperty("os.name", "Mac OS X")
    System.setProperty("user.home", dir.resolve("home").toString())
    val xcode = XcodeTestProjects.copy("../FakeXcode", dir.resolve("FakeXcode"))
    System.setProperty(XcodeBase.XCODE_BASE_PROPERTY, xcode.resolve("Xcode.app/Contents/Developer").toString())
    val device = Files.createDirectories(dir.resolve("home/Library/Developer/CoreSimulator/Devices/A1"))
    Files.writeString(device.resolve("device.plist"), """<?xml version="1.0" encoding="UTF-8"?><plist version="1.0"><dict>
      <key>UDID</key><string>A1</string><key>name</key><string>iPhone A</string>
      <key>deviceType</key><string>com.apple.CoreSimulator.SimDeviceType.iPhone-16</string>
      <key>runtime</key><string>com.apple.CoreSimulator.SimRuntime.iOS-18-5</string></dict></plist>""")
    val launcher = startHost(dir)
    val project = ProjectImpl(dir.resolve("App.sln")).also { Disposer.register(launcher.application, it); launcher.descriptor.registerProjectParts(it) }
    val sdk = AppleSdkManager.getInstance().findSdk("iphonesimulator18.5")!!
    val index = Files.writeString(dir.resolve("index2.dvtdownloadableindex"),
      "<?xml version=\"1.0\" encoding=\"UTF-8\"?><plist version=\"1.0\"><dict><key>sdkToSimulatorMappings</key><array><dict>" +
      (sdk.buildVersion?.let { "<key>sdkBuildUpdate</key><string>$it</string>" } ?: "") +
      "<key>sdkIdentifier</key><string>iphoneos${sdk.fullVersion}</string><key>simulatorBuildUpdate</key><string>22F77</string></dict></array></dict></plist>")
    System.setProperty("cidr.simulators.index.url", index.toUri().toString())

    runBlocking { HostLauncher.STARTUP_ACTIVITIES.extensionList.single { it is IOSDevicesStartupActivity }.execute(project) }
    awaitTrue("the simulator listed") { ActiveDeviceManager.getInstance(project).devices.value.map { it.name to it.id } == listOf("iPhone A" to "A1") }
  }
}
