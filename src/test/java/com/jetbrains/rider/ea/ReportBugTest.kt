/*
 * Checks the bug-report action in a separate JVM. ReportBugScenario starts a host in unit-test
 * mode, opens a project at the solution path passed as its argument, and runs ReportBugAction. It
 * then waits for the project's coroutine jobs before quitting. runScenario reads the child's
 * output up to the upload prompt and types the answer. browsedDescription pulls the description
 * parameter out of the page address the action opens. Answer "1" uploads the recent logs as a
 * tar.xz archive and links them; answer "2" opens the page without logs.
 */
package com.jetbrains.rider.ea

import com.intellij.idea.HostConsole
import com.intellij.idea.HostLauncher
import com.intellij.openapi.actionSystem.ActionManager
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.CommonDataKeys
import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.project.impl.ProjectImpl
import com.intellij.openapi.util.Disposer
import kotlinx.coroutines.job
import kotlinx.coroutines.runBlocking
import org.apache.commons.compress.archivers.tar.TarArchiveInputStream
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import org.tukaani.xz.XZInputStream
import standins.reports.ReportServerStandIn
import java.io.File
import java.net.URLDecoder
import java.nio.file.Files
import java.nio.file.Path
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread
import kotlin.system.exitProcess

/** The program with a solution open runs the action by id; its own process, so that the endpoint setting in its environment holds. */
object ReportBugScenario {
  @JvmStatic
  fun main(args: Array<String>) {
    // Runs in unit-test mode with the "update" argument, and the project is built by hand rather
    // than opened from disk.
    val launcher = HostLauncher(System.out, unitTestMode = true)
    launcher.start(listOf("update"))
    // The project is disposed together with the application, has its parts registered, and is
    // marked opened so the action treats it as open.
    val project = ProjectImpl(Path.of(args[0]))
    Disposer.register(launcher.application, project)
    launcher.descriptor.registerProjectParts(project)
    project.opened = true
    // The context answers only the project key; every other key gets null.
    val context = DataContext { dataId -> if (dataId == CommonDataKeys.PROJECT.name) project else null }
    // the launcher waits for the next command meanwhile; the answer typed to the dialog is the dialog's
    thread(isDaemon = true) { HostConsole.ask("> ", command = true) }
    ActionManager.getInstance().getAction("ReportBugAction").actionPerformed(AnActionEvent.createFromDataContext("test", null, context))
    // Joins the jobs of the project's scope present at this moment, so the upload and the page
    // opening finish before quitting.
    runBlocking { ScopeProvider.get(project).coroutineContext.job.children.forEach { it.join() } }
    launcher.quit()
    exitProcess(0)
  }
}

class ReportBugTest {
  @TempDir
  lateinit var sandbox: Path

  private fun runScenario(server: ReportServerStandIn, answer: String): String {
    // An empty App.sln, so "App" is the project and solution name expected in the report.
    val solution = Files.createDirectories(sandbox.resolve("solution")).resolve("App.sln")
    Files.writeString(solution, "")
    val java = Path.of(System.getProperty("java.home"), "bin", "java").toString()
    // The bug page address points at the server's newIssue path, and the browsed address is
    // checked against it.
    val builder = ProcessBuilder(java, "-Djava.awt.headless=true",
                                 "-Didea.config.path=${sandbox.resolve("config")}", "-Didea.system.path=${sandbox.resolve("system")}",
                                 "-Didea.log.path=${sandbox.resolve("log")}", "-Didea.bug.report.url=${server.endpoint}/newIssue",
                                 "-cp", System.getProperty("java.class.path"), ReportBugScenario::class.java.name, solution.toString())
      .redirectErrorStream(true)
    builder.environment()["RIDER_REPORTER_ENDPOINT"] = server.endpoint
    val process = builder.start()
    val reader = process.inputStream.bufferedReader()
    val asked = StringBuilder()
    // Reads one character at a time, since the prompt ends without a newline. check fails with the
    // text read so far if the stream ends (-1) first.
    while (!asked.endsWith("choose: ")) asked.append(reader.read().also { check(it >= 0) { asked } }.toChar())
    // use closes stdin after the answer.
    process.outputStream.bufferedWriter().use { it.write(answer + "\n") }
    val output = asked.toString() + reader.readText()
    assertTrue(process.waitFor(60, TimeUnit.SECONDS))
    assertEquals(0, process.exitValue(), output)
    return output
  }

  /**
   * single requires exactly one such line. The description parameter runs to the next '&' and is
   * decoded as UTF-8.
   */
  private fun browsedDescription(output: String, server: ReportServerStandIn): String {
    val line = output.lines().single { it.startsWith("Open in browser: ") }
    val url = line.removePrefix("Open in browser: ")
    assertTrue(url.startsWith("${server.endpoint}/newIssue?"), url)
    val description = url.substringAfter("description=").substringBefore('&')
    return URLDecoder.decode(description, Charsets.UTF_8)
  }

  @Test
  fun `reporting a bug packs the last day's logs as tar-xz, uploads them and opens the bug page with their address`() {
    // This is the directory passed as the log path, so the action collects from it.
    val logs = Files.createDirectories(sandbox.resolve("log")).toFile()
    File(logs, "idea.log").writeText("front end log\n")
    File(logs, "backend").mkdirs()
    File(logs, "backend/backend.log").writeText("backend log\n")
    // Three days old, so it falls outside the last day and must be left out, as must the non-log
    // screen.png.
    File(logs, "old.log").apply { writeText("old\n"); setLastModified(System.currentTimeMillis() - 3 * 24 * 3600 * 1000L) }
    File(logs, "screen.png").writeText("not a log")
    // Of the versions the server lists, the description must name the one marked as this build.
    ReportServerStandIn(sandbox.resolve("server").toFile(), versions = listOf("2026.1", "1.0.SNAPSHOT (this build)", "")).use { server ->
      val output = runScenario(server, "1")

      val upload = server.uploads().single()
      assertTrue(upload.name.endsWith(".tar.xz"), upload.name)
      // generateSequence stops when nextEntry returns null, and readBytes reads only the current
      // entry.
      val entries = TarArchiveInputStream(XZInputStream(upload.inputStream())).use { tar ->
        generateSequence { tar.nextEntry }.associate { entry ->
          // the entries keep the files' times
          assertTrue(System.currentTimeMillis() - entry.modTime.time < 24 * 3600 * 1000L, "${entry.name}: ${entry.modTime}")
          entry.name to tar.readBytes().decodeToString()
        }
      }
      // Only the two recent logs and the generated troubleshooting file are packed.
      assertEquals(setOf("idea.log", "backend/backend.log", "troubleshooting.txt"), entries.keys)
      assertEquals("backend log\n", entries["backend/backend.log"])
      val troubleshooting = entries.getValue("troubleshooting.txt")
      assertTrue(troubleshooting.contains("Project: App"), troubleshooting)
      // the registered general collectors' sections: the browsers
      assertTrue(troubleshooting.contains("=== Web Browsers ===") && troubleshooting.contains("- Firefox (Family: FIREFOX, IsActive: ") &&
                 troubleshooting.contains("==== Default browser ====\nPolicy: SYSTEM"), troubleshooting)

      val description = browsedDescription(output, server)
      // The description holds the server's files address with the uploaded archive's name.
      assertTrue(description.contains("Logs: ${server.endpoint}/files/") && description.contains(upload.name), description)
      assertTrue(description.contains("Affected versions: 1.0.SNAPSHOT (this build)"), description)
    }
  }

  @Test
  fun `declining the upload opens the bug page without logs`() {
    ReportServerStandIn(sandbox.resolve("server").toFile()).use { server ->
      val description = browsedDescription(runScenario(server, "2"), server)

      assertTrue(server.uploads().isEmpty())
      // Declining uploads nothing and leaves out the Logs line, but the solution name is still
      // given.
      assertTrue(!description.contains("Logs:") && description.contains("Solution: App"), description)
      // no versions known: the version of this build
      assertTrue(description.contains("Affected versions: 1.0 Dev"), description)
    }
  }
}
