/*
 * Starts the full host on a one-project solution while the JVM reports macOS 15.6 and home is
 * inside the sandbox, and checks macOS features in the console output. Before each test, the
 * FakeXcode folder is copied into the sandbox. Three tests point XcodeBase.XCODE_BASE_PROPERTY at
 * its Developer folder before start and clear it in finally. The fourth test names the Xcode only
 * through the solution's settings file. Host console and launcher share one buffer, and every test
 * quits the launcher in finally.
 */
package com.jetbrains.rider.macos

import com.intellij.idea.HostConsole
import com.intellij.idea.HostLauncher
import com.jetbrains.cidr.xcode.XcodeBase
import com.jetbrains.cidr.xcode.XcodeSettings
import com.jetbrains.cidr.xcode.model.XcodeTestProjects
import com.jetbrains.resharper.model.awaitTrue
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
  /**
   * JUnit makes a new instance for each test, so each test starts with an empty buffer that
   * collects host and launcher output alike.
   */
  private val out = ByteArrayOutputStream()
  private lateinit var xcodeApp: Path

  @BeforeEach
  fun passForAMac() {
    // read once when the stand-in's SystemInfo loads; this JVM runs this test class alone
    System.setProperty("standin.macos", "15.6")
    System.setProperty("user.home", sandbox.resolve("home").toString())
    HostConsole.output = PrintStream(out, true)
    // The copied folder is resolved to its Xcode.app, and the tests derive Contents/Developer and
    // the plug-in paths from it.
    xcodeApp = XcodeTestProjects.copy("../FakeXcode", sandbox.resolve("FakeXcode")).resolve("Xcode.app")
  }

  /**
   * File paths in the map are relative to the solution's folder, and the launcher's output goes to
   * the same buffer as the console.
   */
  private fun start(files: Map<String, String>): HostLauncher = startOnOneProjectSolution(sandbox, files, PrintStream(out, true)).first

  @Test
  fun `the Xcode named is found and gated, and shown in the troubleshooting information and on the Xcode page`() {
    // This must be set before start for the host to use this Xcode.
    System.setProperty(XcodeBase.XCODE_BASE_PROPERTY, xcodeApp.resolve("Contents/Developer").toString())
    val launcher = start(mapOf("App/Program.cs" to "class Program {}\n"))
    try {
      launcher.runAction("CollectTroubleshootingInformation")
      // The troubleshooting text must name the Xcode version and the copied app's path.
      assertTrue(out.toString().contains("XCode-select version: 16.4") && out.toString().contains("XCode-select app path: $xcodeApp"), out.toString())
      assertTrue(out.toString().contains("OS: Mac OS X 15.6"), out.toString())
      // The answer cancel is queued before the settings command runs, because the command reads
      // from HostConsole.input.
      HostConsole.input = "cancel\n".byteInputStream().bufferedReader()
      launcher.runCommand("settings XcodeSettings")
      // Expects the selected Xcode's version, build and Developer path, followed by the map of
      // Xcodes offered.
      assertTrue(out.toString().contains("Selected Xcode:\n2) 16.4 (16F6) ${xcodeApp.resolve("Contents/Developer")} of {0=16.4 (16F6) ${xcodeApp.resolve("Contents/Developer")}}"), out.toString())
    }
    finally {
      launcher.quit()
      // Cleared so a later test in this JVM doesn't inherit this Xcode.
      System.clearProperty(XcodeBase.XCODE_BASE_PROPERTY)
    }
  }

  @Test
  fun `the iOS session's problem, the device framework not loaded, is in the problems view and its link runs with its handler`() {
    System.setProperty(XcodeBase.XCODE_BASE_PROPERTY, xcodeApp.resolve("Contents/Developer").toString())
    val launcher = start(mapOf("App/Program.cs" to "class Program {}\n"))
    try {
      // Two numbered entries: the error with its category and advice, then a More info line.
      val problem = "1. - Error: Xcode communication services could not be started (Environment): The IDE installation is probably corrupted; " +
                    "reinstalling it may help.\n2.     More info: See other solutions\n"
      // The tab is printed again on each try, because the problem may appear only some time after
      // start.
      awaitTrue("the problem shown") { launcher.runCommand("tab Problems View"); out.toString().contains(problem) }
      // The trailing 2 acts on the entry numbered 2 in the listing, the More info line.
      launcher.runCommand("tab Problems View 2")
      // The link's handler prints the address it would open.
      assertTrue(out.toString().contains("Open in browser: https://support.example/articles/troubleshooting-ios-simulators\n"), out.toString())
    }
    finally {
      launcher.quit()
      System.clearProperty(XcodeBase.XCODE_BASE_PROPERTY)
    }
  }

  @Test
  fun `a plist opened shows its entries with the Xcode file of keys and offers Xcode`() {
    System.setProperty(XcodeBase.XCODE_BASE_PROPERTY, xcodeApp.resolve("Contents/Developer").toString())
    // The keys file goes into the copied Xcode's plug-ins folder, the path the editor's output
    // must name.
    val keys = Files.createDirectories(xcodeApp.resolve("Contents/PlugIns/DVTCorePlistStructDefs.dvtplugin/Contents/Resources"))
      .resolve("DVTCorePlistStructDefs.xcplugindata")
    // An empty dictionary is enough for the file to be found.
    Files.writeString(keys, "<?xml version=\"1.0\" encoding=\"UTF-8\"?><plist version=\"1.0\"><dict/></plist>")
    val launcher = start(mapOf("App/Info.plist" to """<?xml version="1.0" encoding="UTF-8"?><plist version="1.0"><dict>
      <key>CFBundleIdentifier</key><string>com.example.app</string><key>UIRequiresFullScreen</key><true/></dict></plist>"""))
    try {
      launcher.runCommand("open App/Info.plist")
      // Each entry is shown as key = value, followed by the keys file and the OpenInXcode action.
      assertTrue(out.toString().contains("Plist editor: Info.plist\n  CFBundleIdentifier = com.example.app\n  UIRequiresFullScreen = true\n" +
                                         "  Keys described by: $keys\n  Open in Xcode: action OpenInXcode\nOpened Info.plist\n"), out.toString())
    }
    finally {
      launcher.quit()
      System.clearProperty(XcodeBase.XCODE_BASE_PROPERTY)
    }
  }

  @Test
  fun `the Xcode the solution's settings layer names for Xamarin becomes the Xcode in use`() {
    // The settings entry holds the .app path, and the wait below expects the Developer folder
    // under it to be selected.
    val launcher = start(mapOf("App.sln.DotSettings" to """<wpf:ResourceDictionary xml:space="preserve" xmlns:x="http://schemas.microsoft.com/winfx/2006/xaml" xmlns:s="clr-namespace:System;assembly=mscorlib" xmlns:wpf="http://schemas.microsoft.com/winfx/2006/xaml/presentation">
      <s:String x:Key="/Default/Environment/Xamarin/XcodeCustomPath/@EntryValue">$xcodeApp</s:String>
      </wpf:ResourceDictionary>"""))
    try {
      // Polled, since the settings layer is applied some time after start.
      awaitTrue("the Xcode switched") { XcodeSettings.getInstance().selectedXcodeBasePath == xcodeApp.resolve("Contents/Developer").toString() }
      launcher.runAction("CollectTroubleshootingInformation")
      assertTrue(out.toString().contains("XCode-select app path: $xcodeApp"), out.toString())
    }
    finally {
      launcher.quit()
    }
  }
}
