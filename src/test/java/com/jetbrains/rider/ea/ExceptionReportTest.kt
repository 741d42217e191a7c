/*
 * Checks error reporting end to end. Each scenario object runs as the main class of a separate JVM
 * started by run. That JVM gets the report server's address in its reporter endpoint variable, and
 * its config, system and log paths point into the temporary sandbox. The scenarios print lines
 * that the tests search for in the combined output, and the server's stored reports and uploads
 * are checked afterwards. The last test calls getExceptionText directly to check how summaries and
 * texts are cut from a logged event.
 */
package com.jetbrains.rider.ea

import com.intellij.diagnostic.MessagePool
import com.intellij.idea.HostLauncher
import com.intellij.openapi.diagnostic.Attachment
import com.intellij.openapi.diagnostic.ErrorReportSubmitter
import com.intellij.openapi.diagnostic.IdeaLoggingEvent
import com.intellij.openapi.diagnostic.SubmittedReportInfo
import com.intellij.util.Consumer
import com.jetbrains.rd.platform.diagnostics.BackendException
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import standins.reports.ReportServerStandIn
import java.nio.file.Path
import java.util.concurrent.CompletableFuture
import java.util.concurrent.TimeUnit
import javax.swing.JPanel
import kotlin.system.exitProcess

/** The program with its backend: its error reporter, as the host finds it, sends one caught error; its own process, so that the endpoint setting in its environment holds. */
object ExceptionReportScenario {
  @JvmStatic
  fun main(args: Array<String>) {
    val launcher = HostLauncher(System.out)
    launcher.start(emptyList())
    // single fails unless exactly one submitter is registered.
    val reporter = ErrorReportSubmitter.EP_NAME.extensionList.single()
    val event = IdeaLoggingEvent("Failed to open the file", IllegalStateException("no such file"),
                                 listOf(Attachment("notes.txt", "what was open")), null, null)
    // The consumer completes the future, and get waits up to 60 seconds for the submission's
    // outcome.
    val done = CompletableFuture<SubmittedReportInfo>()
    reporter.submit(arrayOf(event), "Clicked Open", JPanel(), Consumer { done.complete(it) })
    val info = done.get(60, TimeUnit.SECONDS)
    // The parent test searches for this exact line.
    println("Submitted: ${info.status} ${info.linkText} ${info.url}")
    launcher.quit()
    // Exiting with 0 after quit is what the parent's exit-code assertion reads as success.
    exitProcess(0)
  }
}

/** The program from its start: the internal action has the backend log an exception, which comes back as an error that the errors dialog reports. */
object BackendErrorScenario {
  @JvmStatic
  fun main(args: Array<String>) {
    val launcher = HostLauncher(System.out)
    launcher.start(emptyList())
    launcher.openProject(Path.of("example/TwoProjects/TwoProjects.sln"))
    launcher.runCommand("action LogExceptionAction")
    // Polls until the backend's exception arrives as a fatal error; only then does the errors
    // dialog have something to report.
    while (MessagePool.getInstance().fatalErrors.none { it.throwable is BackendException }) Thread.sleep(50)
    launcher.runCommand("errors report")
    launcher.quit()
    exitProcess(0)
  }
}

class ExceptionReportTest {
  @TempDir
  lateinit var sandbox: Path

  private fun run(server: ReportServerStandIn, scenario: Any): String {
    // Uses the running JVM's own java binary and class path, so the scenario classes load in the
    // child.
    val java = Path.of(System.getProperty("java.home"), "bin", "java").toString()
    val builder = ProcessBuilder(java, "-Djava.awt.headless=true", "-Didea.home.path=${Path.of("stubs/home").toAbsolutePath()}",
                                 "-Didea.config.path=${sandbox.resolve("config")}",
                                 "-Didea.system.path=${sandbox.resolve("system")}", "-Didea.log.path=${sandbox.resolve("log")}",
                                 "-cp", System.getProperty("java.class.path"), scenario.javaClass.name)
      .redirectErrorStream(true)
    // Set before start, since the child's environment is fixed when it is launched.
    builder.environment()["RIDER_REPORTER_ENDPOINT"] = server.endpoint
    val process = builder.start()
    // Closing stdin gives the child no input. readText then blocks until the child closes its
    // output, and the exit code's message includes that output.
    process.outputStream.close()
    val output = process.inputStream.bufferedReader().readText()
    assertTrue(process.waitFor(60, TimeUnit.SECONDS))
    assertEquals(0, process.exitValue(), output)
    return output
  }

  @Test
  fun `an exception the backend logs comes back as an error, and the errors dialog reports it`() {
    ReportServerStandIn(sandbox.resolve("server").toFile()).use { server ->
      val output = run(server, BackendErrorScenario)
      // The line printed by the errors dialog's report names the new issue and its address on the
      // server.
      assertTrue(output.contains("Report to Vendor: NEW_ISSUE EA-1 ${server.endpoint}/issue/EA-1"), output)
      val report = server.reports().single()
      assertTrue(report.contains("<Summary><![CDATA[Logged at the front end's request]]></Summary>"), output)
      assertTrue(report.contains("last.action = LogExceptionAction"), report)
    }
  }

  @Test
  fun `a caught error is reported with its attachment uploaded, and the issue it opened is told`() {
    ReportServerStandIn(sandbox.resolve("server").toFile()).use { server ->
      val output = run(server, ExceptionReportScenario)

      assertTrue(output.contains("Submitted: NEW_ISSUE EA-1 ${server.endpoint}/issue/EA-1"), output)
      assertEquals("what was open", server.uploads().single { it.name == "notes.txt" }.readText())
      val report = server.reports().single()
      assertTrue(report.contains("IllegalStateException: Failed to open the file (no such file)"), report)
      assertTrue(report.contains("Clicked Open") && report.contains("AnonymousCredentials"), report)
    }
  }

  @Test
  fun `a backend error's summary is its first paragraph and its text the stack after it, a long summary is cut and kept in the text`() {
    // The first paragraph, "Object reference not set" and "in Foo", is joined with a space into
    // the summary. The indented stack after the blank line becomes the text.
    val backend = getExceptionText(IdeaLoggingEvent("", BackendException("Object reference not set\nin Foo\n\n  at Foo.Bar()\n  at Main()")))
    assertEquals("Object reference not set in Foo", backend.summary)
    assertEquals("  at Foo.Bar()\n  at Main()", backend.text)

    // 250 characters exceed the limit, so the summary keeps 197 of them plus "...", 200 in all.
    // The text keeps the full message, and because there is no throwable it ends with "(no
    // exception instance)".
    val long = "x".repeat(250)
    val cut = getExceptionText(IdeaLoggingEvent(long, null))
    assertEquals("x".repeat(197) + "...", cut.summary)
    assertEquals("$long\n\n(no exception instance)", cut.text)
  }
}
