/*
 * Starts the whole program on a solution file written here that lists App and Billing, where only
 * App's project file is on disk. It reads the host's console, where the popup is printed. The test
 * waits for the warning, then checks the exact line for Billing and that App is never quoted. The
 * finally block quits the program and points the console back at System.out, so later tests don't
 * write into this buffer.
 */
package com.jetbrains.rider.notifications

import com.intellij.idea.HostConsole
import com.jetbrains.resharper.model.awaitTrue
import com.jetbrains.rider.startOnSolution
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.Timeout
import org.junit.jupiter.api.io.TempDir
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.PrintStream
import java.nio.file.Path

/** From the program's start: a solution naming a project that is not on disk brings the backend's warning popup. */
class NotificationPopupFromStartTest {
  @TempDir
  lateinit var sandbox: Path

  @Test
  @Timeout(90)
  fun `a project missing from disk is told in a warning popup`() {
    val root = sandbox.resolve("sln").toFile()
    File(root, "App.sln").apply { parentFile.mkdirs() }.writeText("""
      Project("{FAE04EC0-301F-11D3-BF4B-00C04F79EFBC}") = "App", "App\App.csproj", "{11111111-1111-1111-1111-111111111111}"
      EndProject
      Project("{FAE04EC0-301F-11D3-BF4B-00C04F79EFBC}") = "Billing", "Billing\Billing.csproj", "{22222222-2222-2222-2222-222222222222}"
      EndProject
    """.trimIndent())
    File(root, "App/App.csproj").apply { parentFile.mkdirs() }.writeText("<Project />")
    // The console is redirected before the start, so a popup printed while loading is captured.
    val console = ByteArrayOutputStream().also { HostConsole.output = PrintStream(it, true) }
    // The launcher's own output goes to a separate buffer that is thrown away, so only console
    // lines are searched.
    val (launcher, _) = startOnSolution(sandbox, root.toPath().resolve("App.sln"), PrintStream(ByteArrayOutputStream(), true))
    try {
      awaitTrue("the popup") { "Project not loaded" in console.toString() }
      assert("[WARNING] Project not loaded: Project 'Billing' was not loaded: Billing/Billing.csproj is not on disk" in console.toString()) { console }
      // App's project file exists, so no warning should name it.
      assert("'App'" !in console.toString()) { console }
    }
    finally {
      launcher.quit()
      HostConsole.output = System.out
    }
  }
}
