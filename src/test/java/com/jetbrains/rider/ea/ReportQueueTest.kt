/*
 * Checks the report queue in a separate JVM that has the report server's address in its reporter
 * endpoint variable. ReportQueueScenario sends the same anonymous report twice through
 * DotNetReportsService.sendReport and prints a RESULT and a TEXT line for each. The test expects
 * the first send to open a new issue and the second to be answered as a duplicate of it. It also
 * expects the answer text to link the issue, and the stored request to carry the summary,
 * anonymous credentials and the attachment address.
 */
package com.jetbrains.rider.ea

import com.intellij.idea.HostLauncher
import com.jetbrains.rider.ea.authorization.CredentialsState
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import standins.reports.ReportServerStandIn
import java.nio.file.Path
import java.util.concurrent.TimeUnit
import kotlin.system.exitProcess

/** The program with its backend sends two reports of one exception through the report queue; its own process, so that the endpoint setting in its environment holds. */
object ReportQueueScenario {
  @JvmStatic
  fun main(args: Array<String>) {
    val launcher = HostLauncher(System.out)
    launcher.start(emptyList())
    val bean = ExceptionBean("NullReferenceException: in the solution explorer", "happened on opening", "--- stack ---\nat Explorer.Open()",
                             null, null, listOf("https://attachments.invalid/dump.txt"))
    // An identical second report is what gets the duplicate answer.
    repeat(2) {
      // sendReport is a suspending call, so runBlocking waits for each answer before printing it.
      val result = runBlocking { DotNetReportsService.getInstance().sendReport(ExceptionReporterRequestBean(listOf(bean), CredentialsState.ANONYMOUS)) }
      println("RESULT ${result.status} " + result.entries.joinToString { "${it.status} ${it.issueId} ${it.url}" })
      println("TEXT ${result.text}")
    }
    launcher.quit()
    exitProcess(0)
  }
}

class ReportQueueTest {
  @TempDir
  lateinit var sandbox: Path

  @Test
  fun `reports are written as v4 requests, sent to the endpoint, and the service's answers read back`() {
    ReportServerStandIn(sandbox.resolve("server").toFile()).use { server ->
      val java = Path.of(System.getProperty("java.home"), "bin", "java").toString()
      val builder = ProcessBuilder(java, "-Djava.awt.headless=true", "-Didea.home.path=${Path.of("stubs/home").toAbsolutePath()}",
                                   "-Didea.config.path=${sandbox.resolve("config")}", "-Didea.system.path=${sandbox.resolve("system")}",
                                   "-cp", System.getProperty("java.class.path"), ReportQueueScenario::class.java.name)
        .redirectErrorStream(true)
      builder.environment()["RIDER_REPORTER_ENDPOINT"] = server.endpoint
      val process = builder.start()
      // Closing stdin gives the child no input; readText then blocks until the child ends its
      // output.
      process.outputStream.close()
      val output = process.inputStream.bufferedReader().readText()
      assertTrue(process.waitFor(60, TimeUnit.SECONDS))
      assertEquals(0, process.exitValue(), output)

      // RESULT lines keep the order of sending: the new issue first, then the duplicate.
      val results = output.lines().filter { it.startsWith("RESULT ") }
      assertEquals(listOf("RESULT SUCCESS NEW_ISSUE EA-1 ${server.endpoint}/issue/EA-1", "RESULT SUCCESS DUPLICATE EA-1 ${server.endpoint}/issue/EA-1"), results, output)
      // Checks the first send's text, which links the issue's address as HTML.
      assertTrue(output.lines().first { it.startsWith("TEXT ") }.contains("<a href=\"${server.endpoint}/issue/EA-1\">EA-1</a>"), output)
      // The first stored request is the first report as written to the server.
      val request = server.reports().first()
      assertTrue(request.contains("<Summary>") && request.contains("NullReferenceException: in the solution explorer"), request)
      assertTrue(request.contains("AnonymousCredentials") && request.contains("https://attachments.invalid/dump.txt"), request)
    }
  }
}
