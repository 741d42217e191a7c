/*
 * Starts the whole host on a one-project solution while the JVM reports macOS 15.6, with a
 * sandboxed home holding two simulator device plists and Xcode set to a copy of the FakeXcode test
 * folder. The test waits until the device manager lists both simulators and then drives the
 * console. The devices command lists them, devices choose 2 picks one, and the backend's output
 * log must then mention the pick. Host and launcher output share one buffer, so each check
 * searches everything printed so far.
 */
package com.jetbrains.rider.macos

import com.intellij.idea.HostConsole
import com.jetbrains.cidr.xcode.XcodeBase
import com.jetbrains.cidr.xcode.model.XcodeTestProjects
import com.jetbrains.resharper.model.awaitTrue
import com.jetbrains.rider.run.devices.ActiveDeviceManager
import com.jetbrains.rider.startOnOneProjectSolution
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.io.ByteArrayOutputStream
import java.io.PrintStream
import java.nio.file.Files
import java.nio.file.Path

/** From the program's start on a machine passing for macOS: the project's devices are this Mac's simulators, listed and chosen by the host's device chooser. */
class IOSDevicesStartupTest {
  @TempDir
  lateinit var sandbox: Path

  @Test
  fun `the simulators are listed when the project opens and the one chosen reaches the backend`() {
    // read once when the stand-in's SystemInfo loads; this JVM runs this test class alone
    System.setProperty("standin.macos", "15.6")
    // Simulators are read from the home folder's Library/Developer/CoreSimulator/Devices, so a
    // sandboxed home makes the two plists below the only ones found.
    System.setProperty("user.home", sandbox.resolve("home").toString())
    val xcode = XcodeTestProjects.copy("../FakeXcode", sandbox.resolve("FakeXcode"))
    System.setProperty(XcodeBase.XCODE_BASE_PROPERTY, xcode.resolve("Xcode.app/Contents/Developer").toString())
    // They are written in the reverse of the expected listing order, so the check below sees the
    // listing's own order.
    for ((udid, name) in listOf("B2" to "iPhone B", "A1" to "iPhone A")) {
      val device = Files.createDirectories(sandbox.resolve("home/Library/Developer/CoreSimulator/Devices/$udid"))
      Files.writeString(device.resolve("device.plist"), """<?xml version="1.0" encoding="UTF-8"?><plist version="1.0"><dict>
        <key>UDID</key><string>$udid</string><key>name</key><string>$name</string>
        <key>deviceType</key><string>com.apple.CoreSimulator.SimDeviceType.iPhone-16</string>
        <key>runtime</key><string>com.apple.CoreSimulator.SimRuntime.iOS-18-5</string></dict></plist>""")
    }
    val out = ByteArrayOutputStream()
    HostConsole.output = PrintStream(out, true)
    // first takes the launcher from the returned pair.
    val launcher = startOnOneProjectSolution(sandbox, mapOf("App/Program.cs" to "class Program {}\n"), PrintStream(out, true)).first
    try {
      // The test polls until both simulators are known, because running devices earlier could
      // print a partial list.
      awaitTrue("the simulators listed") { ActiveDeviceManager.getInstance(launcher.project!!).devices.value.size == 2 }
      launcher.runCommand("devices")
      assertTrue(out.toString().contains("  1. iPhone A (A1)\n  2. iPhone B (B2)\n"), out.toString())
      // choose takes the 1-based number from the listing; 2 is iPhone B (B2).
      launcher.runCommand("devices choose 2")
      launcher.runCommand("devices")
      // The chosen device's line starts with > instead of a space.
      assertTrue(out.toString().contains("> 2. iPhone B (B2)\n"), out.toString())
      // Rebuilt on each poll by joining every -out.log file in the sandbox's log folder, so text
      // written since the last try is seen.
      val backendLog = { sandbox.resolve("log").toFile().listFiles()!!.filter { it.name.endsWith("-out.log") }.joinToString { it.readText() } }
      // Only the start of the message is matched, up to the comma after the runtime.
      awaitTrue("the backend told of the device") { backendLog().contains("xamarin: run on iPhone B (iPhone17,3, iOS 18.5, ") }
    }
    finally {
      // Quit in finally so a failed wait still stops the host.
      launcher.quit()
    }
  }
}
