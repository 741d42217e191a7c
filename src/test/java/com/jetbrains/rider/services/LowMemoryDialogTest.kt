/*
 * Plays a backend for a one-line solution, writes a 1536 MB heap limit into the user VM options
 * file, and scripts the console answer 1 for the low-memory dialog. showDialog is called twice and
 * the event queue is then drained. The test expects the dialog message once, the project name in
 * the output, a saved heap of 3072 (1536 doubled) and a requested restart.
 */
package com.jetbrains.rider.services

import com.intellij.diagnostic.VMOptions
import com.intellij.idea.HostConsole
import com.intellij.openapi.application.impl.ApplicationImpl
import com.jetbrains.rider.projectView.PlayedBackend
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.Timeout
import org.junit.jupiter.api.io.TempDir
import java.awt.EventQueue
import java.io.BufferedReader
import java.io.ByteArrayOutputStream
import java.io.PrintStream
import java.io.StringReader
import java.nio.file.Files
import java.nio.file.Path

class LowMemoryDialogTest {
  @TempDir
  lateinit var sandbox: Path

  @Test
  @Timeout(60)
  fun `out of memory offers to double the heap, saves it for the next start and restarts, once per project`() {
    val sln = sandbox.resolve("App.sln")
    Files.writeString(sln, "Microsoft Visual Studio Solution File, Format Version 12.00\n")
    val shown = ByteArrayOutputStream()
    PlayedBackend(sandbox, sln) { }.use { played ->
      Files.writeString(VMOptions.getUserOptionsFile()!!, "-Xmx1536m\n")
      HostConsole.output = PrintStream(shown, true)
      HostConsole.input = BufferedReader(StringReader("1\n"))
      val service = LowMemoryDialogService.getInstance(played.project)
      service.showDialog()
      service.showDialog()
      // An empty invokeAndWait returns only after the events queued before it have run. Two of
      // them let the work posted by showDialog finish before the output is read.
      EventQueue.invokeAndWait { }
      EventQueue.invokeAndWait { }

      assertEquals(1, Regex("Low memory dialog message").findAll(shown.toString()).count())
      assertTrue(shown.toString().contains("App"))
      // The expected value is 1536 MB doubled, which is 3072 MB, read back from the options file
      // written above.
      assertEquals(3072, VMOptions.readOption(VMOptions.MemoryKind.HEAP, false))
      assertTrue((played.launcher.application as ApplicationImpl).restartRequested)
    }
  }
}
