/*
 * Builds an Xcode test fixture, registers the Xcode settings and Xcode services on its
 * application, and writes two simulator plists into a sandboxed home. It then asks
 * IOSLocalSessionHandler.getSimulators for the simulators it finds. A downloadable index plist
 * holds one sdkToSimulatorMappings entry built from the simulator SDK's version and build, and a
 * system property points the toolkit at that file. The result must list iPhone A before iPhone B,
 * with the runtime, model identifier and family checked on the first one.
 */
package com.jetbrains.rider.macos

import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.application.impl.ApplicationImpl
import com.jetbrains.cidr.xcode.Xcode
import com.jetbrains.cidr.xcode.XcodeSettings
import com.jetbrains.cidr.xcode.XcodeSettingsBase
import com.jetbrains.cidr.xcode.frameworks.AppleSdkManager
import com.jetbrains.cidr.xcode.model.XcodeTestProjects
import com.jetbrains.rider.run.configurations.multiPlatform.ios.IOSConnectionSessionHost
import com.jetbrains.rider.run.multiPlatform.ios.devices.IOSDeviceFamily
import com.jetbrains.rider.run.multiPlatform.ios.devices.IOSRuntimeType
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.nio.file.Files
import java.nio.file.Path

/** The local iOS session lists the simulators of this Mac's Xcode as devices to run on. */
class IOSLocalSessionSimulatorsTest {
  @TempDir
  lateinit var dir: Path

  @Test
  fun `the simulators of the chosen Xcode are listed by name with their runtime and model`() {
    // the toolkit looks for Xcode only on macOS; this JVM runs this test class alone
    System.setProperty("os.name", "Mac OS X")
    // The device plists below are written under this home, so no other simulators are found.
    System.setProperty("user.home", dir.resolve("home").toString())
    // use closes the fixture once the checks are done.
    XcodeTestProjects(dir).use { fixture ->
      val application = ApplicationManager.getApplication() as ApplicationImpl
      // Both services are registered by hand before any Xcode lookup, with XcodeSettings as the
      // implementation of XcodeSettingsBase.
      application.registerService(XcodeSettingsBase::class.java.name, XcodeSettings::class.java.name)
      application.registerService(Xcode::class.java.name, Xcode::class.java.name)
      // They are written in the reverse of the expected order, so the check below sees the order
      // getSimulators gives.
      for ((udid, name) in listOf("B2" to "iPhone B", "A1" to "iPhone A")) {
        val device = Files.createDirectories(dir.resolve("home/Library/Developer/CoreSimulator/Devices/$udid"))
        Files.writeString(device.resolve("device.plist"), """<?xml version="1.0" encoding="UTF-8"?><plist version="1.0"><dict>
          <key>UDID</key><string>$udid</string><key>name</key><string>$name</string>
          <key>deviceType</key><string>com.apple.CoreSimulator.SimDeviceType.iPhone-16</string>
          <key>runtime</key><string>com.apple.CoreSimulator.SimRuntime.iOS-18-5</string></dict></plist>""")
      }
      // !! fails here if the fixture has no iphonesimulator18.5 SDK.
      val sdk = AppleSdkManager.getInstance().findSdk("iphonesimulator18.5")!!
      // The sdkBuildUpdate key is added only when the SDK has a build version; sdkIdentifier joins
      // the iphoneos prefix to the SDK's full version.
      val index = Files.writeString(dir.resolve("index2.dvtdownloadableindex"),
        "<?xml version=\"1.0\" encoding=\"UTF-8\"?><plist version=\"1.0\"><dict><key>sdkToSimulatorMappings</key><array><dict>" +
        (sdk.buildVersion?.let { "<key>sdkBuildUpdate</key><string>$it</string>" } ?: "") +
        "<key>sdkIdentifier</key><string>iphoneos${sdk.fullVersion}</string><key>simulatorBuildUpdate</key><string>22F77</string></dict></array></dict></plist>")
      // A file: URL, so the index is read from the sandbox; it is set before getSimulators is
      // called.
      System.setProperty("cidr.simulators.index.url", index.toUri().toString())

      // runBlocking waits for the suspending call on this thread.
      val simulators = runBlocking { IOSLocalSessionHandler(fixture.project, IOSConnectionSessionHost(fixture.project)).getSimulators() }

      assertEquals(listOf("iPhone A" to "A1", "iPhone B" to "B2"), simulators.map { it.name to it.id })
      val first = simulators.first()
      // The five values are compared as one list, so a failure shows them side by side.
      assertEquals(listOf(true, IOSRuntimeType.iOS, "18.5", "iPhone17,3", listOf(IOSDeviceFamily.IPhone)),
                   listOf(first.isSimulator, first.runtime.type, first.runtime.version, first.type.modelIdentifier, first.type.families))
    }
  }
}
