package com.jetbrains.rider.clrmd

import com.intellij.idea.HostConsole
import com.intellij.idea.HostLauncher
import com.intellij.openapi.util.registry.Registry
import com.jetbrains.resharper.model.awaitTrue
import com.jetbrains.rider.protocol.ProtocolKeys
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.io.ByteArrayOutputStream
import java.io.PrintStream
import java.nio.file.Path

/** CLR thread dumps taken by the long-running stack worker the front end starts and talks to over the wire. */
class ClrWorkerHostTest {
  @TempDir
  lateinit var sandbox: Path

  private fun worker() = ProcessHandle.current().descendants()
    .filter { p -> p.info().arguments().map { args -> args.any { it.endsWith("ClrStack.Worker.exe") } && args.any { it.startsWith("--port=") } }.orElse(false) }
    .findFirst().orElse(null)

  @Test
  fun `the worker dumps the backend's threads, skips a repeat, and is started again when it dies`() {
    System.setProperty("idea.home.path", Path.of("stubs/home").toAbsolutePath().toString())
    System.setProperty("idea.config.path", sandbox.resolve("config").toString())
    System.setProperty("idea.system.path", sandbox.resolve("system").toString())
    val out = ByteArrayOutputStream()
    HostConsole.output = PrintStream(out, true)
    val launcher = HostLauncher(PrintStream(out, true))
    launcher.start(emptyList())
    val backendPid = launcher.application.getUserData(ProtocolKeys.protocolManagerKey)!!.protocolHosts.single().resharperProcess!!.backendPid
    Registry.get("dotnet.clr.stack.use.worker").setValue(true)
    fun dump(request: CollectThreadDumpRequest) = runBlocking { withContext(Dispatchers.IO) { requestThreadDumpForClrProcesses(request, backendPid, sandbox.toFile()) } }

    val first = dump(CollectThreadDumpRequest.automaticDiagnostics("test"))!!.file.readLines()
    assertEquals("Number of threads without frames: 0, Number of well known threads: 0, Number of threads with damaged frame pointers: 0", first[0])
    assertTrue(first[1].startsWith("Thread: ") && first.any { it.startsWith("\tat \"java\"") || it.startsWith("\tat \"main\"") }, first.joinToString("\n"))
    // an automatic dump of the same process a moment later is throttled
    assertNull(dump(CollectThreadDumpRequest.automaticDiagnostics("again")))

    // a worker that ran over ten seconds and died is started again
    // (the OS's start instant of a process can be off from the wall clock on a restored machine, so it is not used)
    val started = worker()!!
    Thread.sleep(10_500L)
    started.destroyForcibly()
    awaitTrue("a new worker") { worker()?.let { it.pid() != started.pid() } == true }
    assertTrue(dump(CollectThreadDumpRequest.user())!!.file.readLines()[1].startsWith("Thread: "))
    launcher.quit()
  }
}
