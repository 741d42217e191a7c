/*
 * Starts the host program in unit-test mode on a temporary solution, waits for the backend's shell
 * model to report that it is initialized, then opens the solution and asks RdDotnetGlobalRequestor
 * for symbols matching "rep". The fetch runs inside a read action and is retried when cancelled.
 * Each result is keyed by its description, with its weight as the value. The launcher is quit in
 * the finally block, so a failed check still shuts the backend down.
 */
package com.jetbrains.rider.globalNavigation

import com.intellij.idea.HostLauncher
import com.intellij.ide.actions.searcheverywhere.FoundItemDescriptor
import com.intellij.ide.util.gotoByName.GotoPopups
import com.intellij.navigation.NavigationItem
import com.intellij.openapi.application.ReadAction
import com.intellij.openapi.progress.ProcessCanceledException
import com.intellij.openapi.progress.ProgressIndicatorBase
import com.intellij.openapi.util.Disposer
import com.jetbrains.rd.ide.model.GotoKey
import com.jetbrains.rdclient.client.protocol
import com.jetbrains.rider.model.rdShellModel
import com.jetbrains.rider.protocol.ProtocolKeys
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.Timeout
import org.junit.jupiter.api.io.TempDir
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.PrintStream
import java.nio.file.Path

/** Search everywhere's symbols in the program started with the backend stand-in: the backend's items weighed by how well they match. */
class RdDotnetGlobalRequestorTest {
  @TempDir
  lateinit var sandbox: Path

  @Test
  @Timeout(90)
  fun `the requestor passes the backend's symbols with their matching degree, better matches weighing more`() {
    System.setProperty("idea.home.path", Path.of("stubs/home").toAbsolutePath().toString())
    System.setProperty("idea.config.path", sandbox.resolve("config").toString())
    System.setProperty("idea.system.path", sandbox.resolve("system").toString())
    System.setProperty("idea.log.path", sandbox.resolve("log").toString())
    val root = sandbox.resolve("sln").toFile()
    File(root, "App.sln").apply { parentFile.mkdirs() }.writeText("""
      Project("{FAE04EC0-301F-11D3-BF4B-00C04F79EFBC}") = "App", "App\App.csproj", "{11111111-1111-1111-1111-111111111111}"
      EndProject
    """.trimIndent())
    File(root, "App/App.csproj").apply { parentFile.mkdirs() }.writeText("<Project />")
    // Report and PathReporter both contain "rep" and Logger does not, which gives the expected set
    // in the assertion below.
    File(root, "App/Program.cs").writeText("namespace App {\n  class Program { void Report() { } }\n  class PathReporter { }\n  class Logger { }\n}\n")

    val out = ByteArrayOutputStream()
    val launcher = HostLauncher(PrintStream(out, true), unitTestMode = true)
    try {
      launcher.start(emptyList())
      val host = launcher.application.getUserData(ProtocolKeys.protocolManagerKey)!!.protocolHosts.single()
      val deadline = System.currentTimeMillis() + 30_000
      // Polls every 50 ms for up to 30 s; on timeout, check throws with the captured output in its
      // message.
      while (host.session.protocol.rdShellModel.initialized.valueOrNull != true) {
        check(System.currentTimeMillis() < deadline) { "the backend did not come up; output: $out" }
        Thread.sleep(50)
      }
      val project = launcher.openProject(root.toPath().resolve("App.sln"))
      val disposable = Disposer.newDisposable()
      val found = ArrayList<FoundItemDescriptor<NavigationItem>>()
      val requestor = RdDotnetGlobalRequestor(project, disposable, GotoKey.Symbol) { false }
      // as search everywhere does, a fetch a write action cancelled is started again
      for (attempt in 1..10) {
        found.clear()
        try {
          // The consumer returns true so that items keep coming; break is reached only by a fetch
          // that was not cancelled.
          ReadAction.run<Throwable> { requestor.fetchWeightedElements("rep", ProgressIndicatorBase()) { found.add(it); true } }
          break
        }
        catch (e: ProcessCanceledException) {
          // There are at most 10 attempts, 200 ms apart; if all of them are cancelled, found keeps
          // what the last one added and the assertions report the mismatch.
          Thread.sleep(200)
        }
      }
      Disposer.dispose(disposable)

      // If two items describe alike, associate keeps one weight per description, the last one.
      val weights = found.associate { GotoPopups.describe(it.item) to it.weight }
      assertEquals(setOf("Program.Report() (App/Program.cs)", "App.PathReporter (App/Program.cs)"), weights.keys, out.toString())
      // A higher weight is a better match: "rep" begins the name Report but sits inside
      // PathReporter.
      assertTrue(weights.getValue("Program.Report() (App/Program.cs)") > weights.getValue("App.PathReporter (App/Program.cs)"), weights.toString())
    }
    finally {
      launcher.quit()
    }
  }
}
