/*
 * Replaces ObjCHelper's private native library with a reflective proxy that hands out callback ids
 * and runs the caller's block at once. A registered Objective-C class then answers the
 * running-processes request by invoking the stored reply block with three process dictionaries.
 * Only the entry with a nonzero pid and a name survives, giving pid 42 named App with command line
 * App.app. A second test builds a device whose info object returns a version string with a build
 * part and checks version comparison against it.
 */
package com.jetbrains.cidr.execution.deviceSupport

import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.application.impl.ApplicationImpl
import com.intellij.openapi.util.Disposer
import com.intellij.ui.mac.foundation.Foundation
import com.intellij.ui.mac.foundation.ID
import com.jetbrains.apple.sdk.ObjCHelper
import com.jetbrains.cidr.execution.JBDeviceFramework
import com.jetbrains.cidr.xcode.Xcode
import com.jetbrains.cidr.xcode.XcodeSettings
import com.jetbrains.cidr.xcode.XcodeSettingsBase
import com.sun.jna.Pointer
import kotlinx.coroutines.flow.MutableSharedFlow
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import java.lang.reflect.Proxy

/**
 * A device's running processes: the device service answers through a reply block made by the native
 * helper library; entries without a pid or a name are dropped.
 */
class AMDeviceTest {
  private val disposable = Disposer.newDisposable()
  /**
   * The private static field ourLib is opened by reflection; tearDown sets it back to null.
   */
  private val libField = ObjCHelper::class.java.getDeclaredField("ourLib").apply { isAccessible = true }

  @AfterEach
  fun tearDown() {
    libField.set(null, null)
    Disposer.dispose(disposable)
  }

  @Test
  fun `running processes come from the device service's reply`() {
    val application = ApplicationImpl(true)
    application.registerService(XcodeSettingsBase::class.java.name, XcodeSettings::class.java.name)
    application.registerService(Xcode::class.java.name, Xcode::class.java.name)
    application.registerService(JBDeviceFramework::class.java.name, JBDeviceFramework::class.java.name)
    ApplicationManager.setApplication(application, disposable)
    // the native helper library: a block is the callback's id, handed to the caller
    val blocks = mutableMapOf<Long, Any>()
    val libClass = Class.forName("com.jetbrains.apple.sdk.ObjCHelper\$Lib")
    // Only the two named methods do anything; every other library call returns null.
    val lib = Proxy.newProxyInstance(libClass.classLoader, arrayOf(libClass)) { _, method, args ->
      when (method.name) {
        "get_next_callback_id" -> (blocks.size + 1).toLong()
        "perform_with_callback" -> {
          // Keeps the block under its id so the service can look it up later from the pointer it
          // is sent.
          blocks[args[0] as Long] = args[1]
          // Then runs the caller's action with a pointer whose address is that id, which the
          // service decodes below.
          args[2].javaClass.getMethod("invoke", Pointer::class.java).also { it.isAccessible = true }.invoke(args[2], Pointer(args[0] as Long))
        }
        else -> null
      }
    }
    libField.set(null, lib)
    // the device service stand-in replies to the selector it is sent
    val serviceClass = Foundation.registerClass("TestDeviceProcessesService") { _, selector, args ->
      assertEquals("runningProcessesOnDevice:reply:", selector)
      assertEquals("UDID-1", Foundation.toStringViaUTF8(args[0] as ID))
      // Three entries: pid 42 with a name is kept; pid 0 "kernel_task" is dropped for its zero
      // pid; pid 7 has no name and is dropped.
      val processes = listOf(mapOf("pid" to 42, "name" to "App", "realAppName" to "App.app"),
                             mapOf("pid" to 0, "name" to "kernel_task"), mapOf("pid" to 7))
      (blocks[Pointer.nativeValue(args[1] as Pointer)] as ObjCHelper.MyIDCallback2).invoke(Foundation.toID(processes), ID.NIL)
      null
    }
    val connection = JBDeviceFramework.instance.xpcServiceConnection
    connection.service = Foundation.newInstance(serviceClass, null)
    // Latch already holds a value, so the request is sent without waiting for a connection.
    connection.connectLatch = MutableSharedFlow<Unit>(replay = 1).also { it.tryEmit(Unit) }

    val processes = device(mapOf("uuid" to "UDID-1")).runningProcesses

    assertEquals(listOf(42 to "App"), processes.map { it.pid to it.executableName })
    assertEquals("App.app", processes.single().commandLine)
  }

  @Test
  fun `a device's OS version is compared without its build part`() {
    val device = device(mapOf("osVersion" to "15.2 (19C56)"))
    // An equal version counts as newer-or-same, 14.0 is older, and 15.3 is not reached; the
    // parenthesised part is ignored.
    assertTrue(AMDeviceManager.isProductVersionNewer("15.2", device))
    assertTrue(AMDeviceManager.isProductVersionNewer("14.0", device))
    assertFalse(AMDeviceManager.isProductVersionNewer("15.3", device))
  }

  /** A device whose info object answers the given properties. */
  private fun device(properties: Map<String, String>): AMDevice {
    // Each selector is answered with the property of that name, or with the object itself when the
    // name is absent.
    val deviceInfo = Foundation.registerClass("TestDeviceInfo") { self, selector, _ -> properties[selector] ?: self }
    return AMDevice(Foundation.newInstance(deviceInfo, null), true, AMDevicePairingStatus(true, false))
  }
}
