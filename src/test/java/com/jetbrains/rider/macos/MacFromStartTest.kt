package com.jetbrains.rider.macos

import com.intellij.idea.HostConsole
import com.intellij.idea.HostLauncher
import com.jetbrains.cidr.xcode.XcodeBase
import com.jetbrains.cidr.xcode.XcodeSettings
import com.jetbrains.cidr.xcode.frameworks.AppleSdkManager
import com.jetbrains.cidr.xcode.model.XcodeTestProjects
import com.jetbrains.resharper.model.awaitTrue
import com.jetbrains.rider.run.devices.ActiveDeviceManager
import com.jetbrains.rider.startOnOneProjectSolution
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeEach
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.io.ByteArrayOutputStream
import java.io.PrintStream
import java.nio.file.Files
import java.nio.file.Path

/** The macOS paths from the program's start, on this machine passing for macOS 15.6 (standin.macos), with an Xcode folder made here. */
class MacFromStartTest {
  @TempDir
  lateinit var sandbox: Path
  private val out = ByteArrayOutputStream()
  private lateinit var xcodeApp: Path

  @BeforeEach
  fun passForAMac() {
    // read once when the stand-in's SystemInfo loads; this JVM runs this test class alone
    System.setProperty("standin.macos", "15.6")
    System.setProperty("user.home", sandbox.resolve("home").toString())
    HostConsole.output = PrintStream(out, true)
    xcodeApp = XcodeTestProjects.copy("../FakeXcode", sandbox.resolve("FakeXcode")).resolve("Xcode.app")
  }

  private fun start(files: Map<String, String>): HostLauncher = startOnOneProjectSolution(sandbox, files, PrintStream(out, true)).first

  @Test
  fun `the Xcode named is found and gated, and shown in the troubleshooting information and on the Xcode page`() {
    System.setProperty(XcodeBase.XCODE_BASE_PROPERTY, xcodeApp.resolve("Contents/Developer").toString())
    val launcher = start(mapOf("App/Program.cs" to "class Program {}\n"))
    try {
      launcher.runAction("CollectTroubleshootingInformation")
      assertTrue(out.toString().contains("XCode-select version: 16.4") && out.toString().contains("XCode-select app path: $xcodeApp"), out.toString())
      assertTrue(out.toString().contains("OS: Mac OS X 15.6"), out.toString())
      HostConsole.input = "cancel\n".byteInputStream().bufferedReader()
      launcher.runCommand("settings XcodeSettings")
      assertTrue(out.toString().contains("Selected Xcode:\n2) Xcode@${xcodeApp.resolve("Contents/Developer")} of {0=Xcode@${xcodeApp.resolve("Contents/Developer")}"), out.toString())
    }
    finally {
      launcher.quit()
      System.clearProperty(XcodeBase.XCODE_BASE_PROPERTY)
    }
  }

  @Test
  fun `the device chooser lists this Mac's simulators and the one chosen reaches the backend`() {
    System.setProperty(XcodeBase.XCODE_BASE_PROPERTY, xcodeApp.resolve("Contents/Developer").toString())
    for ((udid, name) in listOf("B2" to "iPhone B", "A1" to "iPhone A")) {
      val device = Files.createDirectories(sandbox.resolve("home/Library/Developer/CoreSimulator/Devices/$udid"))
      Files.writeString(device.resolve("device.plist"), """<?xml version="1.0" encoding="UTF-8"?><plist version="1.0"><dict>
        <key>UDID</key><string>$udid</string><key>name</key><string>$name</string>
        <key>deviceType</key><string>com.apple.CoreSimulator.SimDeviceType.iPhone-16</string>
        <key>runtime</key><string>com.apple.CoreSimulator.SimRuntime.iOS-18-5</string></dict></plist>""")
    }
    val launcher = start(mapOf("App/Program.cs" to "class Program {}\n"))
    try {
      val sdk = AppleSdkManager.getInstance().findSdk("iphonesimulator18.5")!!
      val index = Files.writeString(sandbox.resolve("index2.dvtdownloadableindex"),
        "<?xml version=\"1.0\" encoding=\"UTF-8\"?><plist version=\"1.0\"><dict><key>sdkToSimulatorMappings</key><array><dict>" +
        (sdk.buildVersion?.let { "<key>sdkBuildUpdate</key><string>$it</string>" } ?: "") +
        "<key>sdkIdentifier</key><string>iphoneos${sdk.fullVersion}</string><key>simulatorBuildUpdate</key><string>22F77</string></dict></array></dict></plist>")
      System.setProperty("cidr.simulators.index.url", index.toUri().toString())
      ActiveDeviceManager.getInstance(launcher.project!!).startRefreshingDevices()
      awaitTrue("the simulators listed") { ActiveDeviceManager.getInstance(launcher.project!!).devices.value.size == 2 }
      launcher.runCommand("devices")
      assertTrue(out.toString().contains("  1. iPhone A (A1)\n  2. iPhone B (B2)\n"), out.toString())
      launcher.runCommand("devices choose 2")
      launcher.runCommand("devices")
      assertTrue(out.toString().contains("> 2. iPhone B (B2)\n"), out.toString())
      val backendLog = { sandbox.resolve("log").toFile().listFiles()!!.filter { it.name.endsWith("-out.log") }.joinToString { it.readText() } }
      awaitTrue("the backend told of the device") { backendLog().contains("xamarin: run on iPhone B (iPhone17,3, iOS 18.5") }
    }
    finally {
      launcher.quit()
      System.clearProperty(XcodeBase.XCODE_BASE_PROPERTY)
    }
  }

  @Test
  fun `a plist opened shows its entries with the Xcode file of keys and offers Xcode`() {
    System.setProperty(XcodeBase.XCODE_BASE_PROPERTY, xcodeApp.resolve("Contents/Developer").toString())
    val keys = Files.createDirectories(xcodeApp.resolve("Contents/PlugIns/DVTCorePlistStructDefs.dvtplugin/Contents/Resources"))
      .resolve("DVTCorePlistStructDefs.xcplugindata")
    Files.writeString(keys, "<?xml version=\"1.0\" encoding=\"UTF-8\"?><plist version=\"1.0\"><dict/></plist>")
    val launcher = start(mapOf("App/Info.plist" to """<?xml version="1.0" encoding="UTF-8"?><plist version="1.0"><dict>
      <key>CFBundleIdentifier</key><string>com.example.app</string><key>UIRequiresFullScreen</key><true/></dict></plist>"""))
    try {
      launcher.runCommand("open App/Info.plist")
      assertTrue(out.toString().contains("Plist editor: Info.plist\n  CFBundleIdentifier = com.example.app\n  UIRequiresFullScreen = true\n" +
                                         "  Keys described by: $keys\n  Open in Xcode: action OpenInXcode\n"), out.toString())
    }
    finally {
      launcher.quit()
      System.clearProperty(XcodeBase.XCODE_BASE_PROPERTY)
    }
  }

  @Test
  fun `the Xcode the solution's settings layer names for Xamarin becomes the Xcode in use`() {
    val launcher = start(mapOf("App.sln.DotSettings" to """<wpf:ResourceDictionary xml:space="preserve" xmlns:x="http://schemas.microsoft.com/winfx/2006/xaml" xmlns:s="clr-namespace:System;assembly=mscorlib" xmlns:wpf="http://schemas.microsoft.com/winfx/2006/xaml/presentation">
      <s:String x:Key="/Default/Environment/Xamarin/XcodeCustomPath/@EntryValue">$xcodeApp</s:String>
      </wpf:ResourceDictionary>"""))
    try {
      awaitTrue("the Xcode switched") { XcodeSettings.getInstance().selectedXcodeBasePath == xcodeApp.resolve("Contents/Developer").toString() }
      launcher.runAction("CollectTroubleshootingInformation")
      assertTrue(out.toString().contains("XCode-select app path: $xcodeApp"), out.toString())
    }
    finally {
      launcher.quit()
    }
  }
}
