/*
 * Makes the JVM report Windows on x64 before any test runs, then plays a backend for a one-line
 * solution. The backend's crossgen clean-up and run calls are answered by completing futures. The
 * startup activity must ask for this build's R2R folder to be cleaned. A separate
 * runCrossgenIfNeeded call must request SSE2 images of the bundled backend's bin folder, written
 * into that same folder. Each future is awaited for at most 10 seconds, inside a 60-second limit
 * on the whole test.
 */
package com.jetbrains.rider.crossgen

import com.jetbrains.rider.CrossgenRunUtil
import com.jetbrains.rider.RiderEnvironment
import com.jetbrains.rider.model.CrossgenArgs
import com.jetbrains.rider.model.InstructionSet
import com.jetbrains.rider.model.crossgenModel
import com.jetbrains.rider.projectView.PlayedBackend
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.BeforeAll
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.Timeout
import org.junit.jupiter.api.io.TempDir
import java.io.File
import java.net.InetAddress
import java.net.ServerSocket
import java.nio.file.Files
import java.nio.file.Path
import java.util.EnumSet
import java.util.concurrent.CompletableFuture
import java.util.concurrent.TimeUnit

/** The backend's ReadyToRun images on Windows x64: the start cleans this build's folder; a crossgen run fills it. */
class CrossgenAutoInstallActivityTest {
  @TempDir
  lateinit var sandbox: Path

  companion object {
    @JvmStatic
    @BeforeAll
    fun onWindowsX64() {
      // this JVM runs this test class alone; the JDK's sockets and processes take their platform from
      // os.name when first used, so they are used before it is changed
      ServerSocket(0, 0, InetAddress.getLoopbackAddress()).close()
      ProcessBuilder("true").start().waitFor()
      // Set only after the socket and process above, which are created first for the reason the
      // comment above gives.
      System.setProperty("os.name", "Windows 11")
      System.setProperty("os.arch", "amd64")
    }
  }

  @Test
  @Timeout(60)
  fun `the start asks the backend to clean this build's R2R folder, a run to compile SSE2 images of the bundled backend into it`() {
    val sln = Files.createDirectories(sandbox.resolve("App")).resolve("App.sln")
    // A solution file holding only its format header line.
    Files.writeString(sln, "Microsoft Visual Studio Solution File, Format Version 12.00\n")
    val cleaned = CompletableFuture<String>()
    val runs = CompletableFuture<CrossgenArgs>()
    // The handlers complete their futures and return Unit, so each call is answered and the test
    // thread can read its argument.
    PlayedBackend(sandbox, sln) { solution ->
      solution.crossgenModel.cleanUp.set { path -> cleaned.complete(path); Unit }
      solution.crossgenModel.runCrossgen.set { args -> runs.complete(args); Unit }
    }.use { played ->
      val r2rDir = CrossgenRunUtil.getR2rDirWithBuildVersion()!!.canonicalPath
      // The build-versioned folder must sit directly under r2r in the JetBrains Rider folder of
      // Program Files.
      assertEquals(File(System.getenv("PROGRAMFILES"), "JetBrains/Rider/r2r").canonicalPath, File(r2rDir).parent)

      // The activity is a suspend function; runBlocking makes it finish before the clean-up future
      // is read.
      runBlocking { CrossgenAutoInstallActivity().execute(played.project) }
      assertEquals(r2rDir, cleaned.get(10, TimeUnit.SECONDS))

      runBlocking { CrossgenAutoInstallActivity().runCrossgenIfNeeded(played.project) }
      val binDir = RiderEnvironment.getBundledBinDir().canonicalPath
      // The data class equality checks the bin dir, the R2R dir and an SSE2-only instruction set,
      // with both boolean flags false.
      assertEquals(CrossgenArgs(binDir, r2rDir, EnumSet.of(InstructionSet.sse2), false, false), runs.get(10, TimeUnit.SECONDS))
    }
  }
}
