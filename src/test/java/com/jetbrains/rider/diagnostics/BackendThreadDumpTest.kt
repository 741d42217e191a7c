/*
 * Starts the launcher on the home under stubs/home and checks backend thread dumps two ways: asked
 * for directly through RiderThreadDumpUtils with the stack worker registry flag off, and through
 * the CollectInternalDotnetProcessThreadDumpAction action with the flag on, reading the file path
 * the console prints. Both tests take the backend pid from the single protocol host's process and
 * expect dump names that start with that pid and an underscore.
 */
package com.jetbrains.rider.diagnostics

import com.intellij.idea.HostConsole
import com.intellij.idea.HostLauncher
import com.intellij.openapi.util.registry.Registry
import com.jetbrains.rider.protocol.ProtocolKeys
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.io.BufferedReader
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.PrintStream
import java.io.StringReader
import java.nio.file.Path

/** Thread dumps of the backend the program started, as freeze reports attach them. */
class BackendThreadDumpTest {
  @TempDir
  lateinit var sandbox: Path

  @Test
  fun `the backend's threads are dumped by the stack worker and named by pid`() {
    // A relative path, so the test must run from the folder that holds stubs.
    System.setProperty("idea.home.path", Path.of("stubs/home").toAbsolutePath().toString())
    System.setProperty("idea.config.path", sandbox.resolve("config").toString())
    System.setProperty("idea.system.path", sandbox.resolve("system").toString())
    val out = ByteArrayOutputStream()
    // The console and the launcher write into one buffer, so everything printed can be searched.
    HostConsole.output = PrintStream(out, true)
    val launcher = HostLauncher(PrintStream(out, true))
    launcher.start(emptyList())
    // single and the !! fail the test unless there is exactly one protocol host with a started
    // backend process.
    val backendPid = launcher.application.getUserData(ProtocolKeys.protocolManagerKey)!!.protocolHosts.single().resharperProcess!!.backendPid
    // the stack worker is run once a request
    Registry.get("dotnet.clr.stack.use.worker").setValue(false)

    // runBlocking on the IO dispatcher: the test thread waits for the whole list of dumps.
    val dumps = runBlocking { withContext(Dispatchers.IO) { RiderThreadDumpUtils.requestBackendThreadDumpAsAttachments("freeze") } }

    // Exactly one dump is expected: its first line names the provider and the pid, the second
    // opens the thread list, and some line must name a java or main thread.
    val dump = dumps.single()
    assertTrue(dump.threadDumpName.startsWith("${backendPid}_"), dump.threadDumpName)
    val lines = dump.threadDumpText.lines()
    assertEquals("Thread dumps collected by 'RiderBackendThreadDumper' provider for process $backendPid:", lines[0])
    assertTrue(lines[1].startsWith("Threads of process $backendPid ") && lines.any { it.contains("\"java\"") || it.contains("\"main\"") }, dump.threadDumpText)
    launcher.quit()
  }

  @Test
  fun `the action dumps the threads of the process chosen through the stack worker kept running`() {
    System.setProperty("idea.home.path", Path.of("stubs/home").toAbsolutePath().toString())
    System.setProperty("idea.config.path", sandbox.resolve("config").toString())
    System.setProperty("idea.system.path", sandbox.resolve("system").toString())
    System.setProperty("idea.log.path", sandbox.resolve("log").toString())
    val out = ByteArrayOutputStream()
    HostConsole.output = PrintStream(out, true)
    val launcher = HostLauncher(PrintStream(out, true))
    launcher.start(emptyList())
    val backendPid = launcher.application.getUserData(ProtocolKeys.protocolManagerKey)!!.protocolHosts.single().resharperProcess!!.backendPid
    Registry.get("dotnet.clr.stack.use.worker").setValue(true)
    // the listed process: the backend
    HostConsole.input = BufferedReader(StringReader("ok\n"))

    // The dialog reads its answer from HostConsole.input, so that is set before the action runs.
    launcher.runAction("CollectInternalDotnetProcessThreadDumpAction")
    // Polls the shared buffer every 50 ms, for up to a minute, for the line that names the dump
    // file.
    val deadline = System.currentTimeMillis() + 60_000
    while (!out.toString().contains("Open file: ")) {
      check(System.currentTimeMillis() < deadline) { "Timed out waiting for the dump; output: $out" }
      Thread.sleep(50)
    }

    // The path is the rest of the first line after the marker.
    val dump = File(out.toString().substringAfter("Open file: ").lineSequence().first())
    assertTrue(dump.name.startsWith("${backendPid}_"), dump.toString())
    // The file must hold a Thread line with the pid followed by a tab-indented frame for java.
    assertTrue(dump.readText().contains("Thread: $backendPid\n\tat \"java\""), dump.readText())
    launcher.quit()
  }
}
