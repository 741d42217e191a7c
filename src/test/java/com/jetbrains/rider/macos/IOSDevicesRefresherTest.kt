/*
 * Checks that the iOS device chosen in the host's ActiveDeviceManager reaches the backend as the
 * solution's currentAppleDevice, and that clearing the choice sends null. PlayedBackend opens a
 * project on a minimal solution and lets the test subscribe to the solution model before anything
 * runs. Every value the subscription sees goes into a queue that next reads with a timeout.
 */
package com.jetbrains.rider.macos

import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rider.model.RdAppleDevice
import com.jetbrains.rider.model.xamarinFeaturesModel
import com.jetbrains.rider.projectView.PlayedBackend
import com.jetbrains.rider.run.devices.ActiveDeviceManager
import com.jetbrains.rider.run.multiPlatform.ios.devices.IOSDevice
import com.jetbrains.rider.run.multiPlatform.ios.devices.IOSDeviceFamily
import com.jetbrains.rider.run.multiPlatform.ios.devices.IOSDeviceType
import com.jetbrains.rider.run.multiPlatform.ios.devices.IOSRuntime
import com.jetbrains.rider.run.multiPlatform.ios.devices.IOSRuntimeType
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.Timeout
import org.junit.jupiter.api.io.TempDir
import java.awt.EventQueue
import java.nio.file.Files
import java.nio.file.Path
import java.util.Optional
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

/** The device chosen to run on goes to the backend as the solution's current Apple device. */
class IOSDevicesRefresherTest {
  @TempDir
  lateinit var sandbox: Path

  @Test
  @Timeout(60)
  fun `the chosen simulator goes to the backend described, and none once the choice is cleared`() {
    // Only the solution file's header line is written.
    val sln = Files.createDirectories(sandbox.resolve("App")).resolve("App.sln")
    Files.writeString(sln, "Microsoft Visual Studio Solution File, Format Version 12.00\n")
    // Each value is wrapped in Optional because LinkedBlockingQueue rejects null, and a cleared
    // device arrives as null.
    val seen = LinkedBlockingQueue<Optional<RdAppleDevice>>()
    PlayedBackend(sandbox, sln) { solution ->
      solution.xamarinFeaturesModel.currentAppleDevice.advise(Lifetime.Eternal) { seen.add(Optional.ofNullable(it)) }
    }.use { played ->
      played.project.getService(IOSDevicesRefresher::class.java)
      // An empty task returns only after every task queued earlier on the event dispatch thread
      // has run, so work posted while the service was being created is done before a device is
      // set.
      EventQueue.invokeAndWait { }
      val manager = ActiveDeviceManager.getInstance(played.project)
      val type = IOSDeviceType("com.apple.CoreSimulator.SimDeviceType.iPhone-15", "iPhone15,4", IOSDeviceFamily.IPhone)
      // The name, architecture, model identifier, runtime type and version given here are the
      // fields of the expected RdAppleDevice.
      manager.setActiveDevice(IOSDevice.simulator("iPhone 15", "UDID-1", IOSRuntime(IOSRuntimeType.iOS, "17.2"), type, "arm64"))
      // Skips values until one with the wanted presence; each poll waits up to 10 seconds and
      // returns null on timeout, which !! turns into a failure.
      fun next(present: Boolean) = generateSequence { seen.poll(10, TimeUnit.SECONDS)!! }.first { it.isPresent == present }
      assertEquals(RdAppleDevice("iPhone 15", "arm64", "iPhone15,4", "iOS", "17.2"), next(true).get())
      manager.setActiveDevice(null)
      // The cleared choice arrives as an empty Optional.
      next(false)
    }
  }
}
