/*
 * Installs a fresh application with the Xcode and device framework services, then replaces the
 * device framework's service connection with a registered Objective-C class that records each
 * message it receives. The connection's latch is made already signalled, so stopping runs straight
 * to the send. The test then checks the selector and each argument: device id, no simulator, the
 * kill flag, pid 42, a dictionary with the debug mode and bundle ids, and the post-launch action.
 */
package com.jetbrains.cidr.execution.appExtensions

import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.application.impl.ApplicationImpl
import com.intellij.openapi.util.Disposer
import com.intellij.ui.mac.foundation.Foundation
import com.intellij.ui.mac.foundation.ID
import com.jetbrains.cidr.execution.JBDeviceFramework
import com.jetbrains.cidr.xcode.Xcode
import com.jetbrains.cidr.xcode.XcodeSettings
import com.jetbrains.cidr.xcode.XcodeSettingsBase
import kotlinx.coroutines.flow.MutableSharedFlow
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

/**
 * Ending app-extension debugging on a device: the helper sends the device service the stop request with
 * the host app's pid and the extensions' debug information.
 */
class ExtensionsDebuggingHelperTest {
  /**
   * Owns the test application set below; disposing it after each test removes that application.
   */
  private val disposable = Disposer.newDisposable()

  @AfterEach
  fun tearDown() = Disposer.dispose(disposable)

  @Test
  fun `stopping sends the device, the host pid and the extensions' debug info to the device service`() {
    // A new application per test, so the services registered on it start fresh.
    val application = ApplicationImpl(true)
    application.registerService(XcodeSettingsBase::class.java.name, XcodeSettings::class.java.name)
    application.registerService(Xcode::class.java.name, Xcode::class.java.name)
    application.registerService(JBDeviceFramework::class.java.name, JBDeviceFramework::class.java.name)
    ApplicationManager.setApplication(application, disposable)
    // the native framework's connection, as established: the device service stand-in records what it is sent
    val requests = mutableListOf<Pair<String, List<Any?>>>()
    // The handler records the selector and arguments of every message sent to an instance, and
    // returns nil.
    val serviceClass = Foundation.registerClass("TestJBDeviceService") { _, selector, args -> requests += selector to args.toList(); null }
    val connection = JBDeviceFramework.instance.xpcServiceConnection
    connection.service = Foundation.newInstance(serviceClass, null)
    // replay = 1 with Unit already emitted, so any collector of the latch receives a value at once
    // and never waits.
    connection.connectLatch = MutableSharedFlow<Unit>(replay = 1).also { it.tryEmit(Unit) }

    val info = AppExtensionsDebugInfo(listOf("com.example.App.Widget"), ApplicationExtensionDebugMode.DEFAULT)
    // Arguments: the debug info, host pid 42, kill host app true, and post-launch action
    // "showWidgets".
    ExtensionsDebuggingHelper.forDevice("DEVICE-1").stopObservingExtensionsDTXEvents(info, 42, true, "showWidgets")

    val (selector, args) = requests.single()
    assertEquals("stopObservingOnDevice:orSimulator:shouldKillHostApp:hostAppPid:appExtensionsDebugInfo:postLaunchAction:", selector)
    // ID values are turned into plain values before comparing. The simulator slot is expected to
    // be null because a device was given.
    assertEquals(listOf("DEVICE-1", null, true, 42), args.take(4).map { if (it is ID) Foundation.valueOf(it) else it })
    val dictionary = Foundation.NSDictionary(args[4] as ID)
    // ApplicationExtensionDebugMode.DEFAULT is expected to be sent as the string "default".
    assertEquals("default", Foundation.toStringViaUTF8(dictionary.get("debugMode")))
    assertEquals(listOf("com.example.App.Widget"),
                 Foundation.NSArray(dictionary.get("extensionBundleIds")).list.map { Foundation.toStringViaUTF8(it) })
    assertEquals("showWidgets", Foundation.toStringViaUTF8(args[5] as ID))
  }
}
