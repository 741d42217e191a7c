package com.jetbrains.rider.ea

import com.intellij.idea.HostConsole
import com.intellij.idea.HostLauncher
import com.intellij.openapi.diagnostic.ErrorReportSubmitter
import com.intellij.openapi.diagnostic.IdeaLoggingEvent
import com.intellij.openapi.diagnostic.SubmittedReportInfo
import com.intellij.util.Consumer
import org.jetbrains.ide.BuiltInServerManager
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import standins.reports.ReportServerStandIn
import java.io.ByteArrayOutputStream
import java.io.PipedInputStream
import java.io.PipedOutputStream
import java.io.PrintStream
import java.net.HttpURLConnection
import java.net.URI
import java.nio.file.Path
import java.util.concurrent.CompletableFuture
import java.util.concurrent.TimeUnit
import javax.swing.JPanel
import kotlin.concurrent.thread
import kotlin.system.exitProcess

/**
 * The program with its backend: the error reporter's account is changed through the sign-in dialog, the user signs in
 * in the browser, and a report is then sent under that account; its own process, so that the endpoint settings hold.
 */
object SignInScenario {
  @JvmStatic
  fun main(args: Array<String>) {
    val printed = ByteArrayOutputStream()
    HostConsole.output = PrintStream(object : java.io.OutputStream() {
      override fun write(b: Int) { synchronized(printed) { printed.write(b) }; System.out.write(b) }
    }, true)
    val typed = PipedOutputStream()
    HostConsole.input = PipedInputStream(typed).bufferedReader()
    val launcher = HostLauncher(System.out)
    launcher.start(emptyList())
    val reporter = ErrorReportSubmitter.EP_NAME.extensionList.single()
    // the errors dialog's change-account link
    val dialog = thread { launcher.runCommand("errors account") }
    typed.write("1\n".toByteArray())
    val opened = Regex("Open in browser: (\\S+)")
    while (synchronized(printed) { opened.find(printed.toString()) } == null) Thread.sleep(50)
    val page = synchronized(printed) { opened.find(printed.toString())!!.groupValues[1] }
    // the browser: the sign-in page sends it back to the built-in server with the state and the refresh token, and the
    // callback handler hands the token to the request waiting under that state; a second visit finds none waiting
    val connection = URI(page).toURL().openConnection() as HttpURLConnection
    connection.instanceFollowRedirects = false
    val callback = URI(connection.getHeaderField("Location"))
    check(callback.port == BuiltInServerManager.getInstance().port) { callback }
    println("Callback: " + (callback.toURL().openConnection() as HttpURLConnection).responseCode)
    println("Again: " + (callback.toURL().openConnection() as HttpURLConnection).responseCode)
    // the dialog closes once signed in; it reads no more lines then
    while (dialog.isAlive) { typed.write("\n".toByteArray()); Thread.sleep(100) }

    val done = CompletableFuture<SubmittedReportInfo>()
    reporter.submit(arrayOf(IdeaLoggingEvent("Failed to build", IllegalStateException("no SDK"))), null, JPanel(), Consumer { done.complete(it) })
    println("Submitted: ${done.get(60, TimeUnit.SECONDS).status}")
    launcher.quit()
    exitProcess(0)
  }
}

class SignInTest {
  @TempDir
  lateinit var sandbox: Path

  @Test
  fun `signing in through the browser keeps the account the service names, and reports are sent under it`() {
    ReportServerStandIn(sandbox.resolve("server").toFile()).use { server ->
      val java = Path.of(System.getProperty("java.home"), "bin", "java").toString()
      val builder = ProcessBuilder(java, "-Djava.awt.headless=true", "-Didea.home.path=${Path.of("stubs/home").toAbsolutePath()}",
                                   "-Didea.config.path=${sandbox.resolve("config")}", "-Didea.system.path=${sandbox.resolve("system")}",
                                   "-Didea.log.path=${sandbox.resolve("log")}",
                                   "-cp", System.getProperty("java.class.path"), SignInScenario::class.java.name)
        .redirectErrorStream(true)
      builder.environment()["RIDER_REPORTER_ENDPOINT"] = server.endpoint
      builder.environment()["RIDER_HUB_URL"] = server.endpoint
      val process = builder.start()
      val output = process.inputStream.bufferedReader().readText()
      assertTrue(process.waitFor(60, TimeUnit.SECONDS))
      assertEquals(0, process.exitValue(), output)

      assertTrue(output.contains("Open in browser: ${server.endpoint}/authorize?responsePort="), output)
      assertTrue(output.contains("Callback: 200\nAgain: 400") && output.contains("Account: User 1") && output.contains("Submitted: NEW_ISSUE"), output)
      val report = server.reports().single()
      val credentials = report.substringAfter("<Credentials").substringBefore("</Credentials>")
      assertTrue(credentials.contains("RefreshTokenCredentials") && credentials.contains("User 1") && credentials.contains("refresh-1"), report)
    }
  }
}
