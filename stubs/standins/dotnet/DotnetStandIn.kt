// Stand-in for the outside .NET CLI as far as the front end uses it: `dotnet <profiler tool>` and the profiler's
// global tool speak the profiler's line protocol (attach to a pid, save a snapshot on request, disconnect);
// `dotnet new tool-manifest` and `dotnet tool install|uninstall|list` keep the installed tools in a file; the CLR stack
// worker (`dotnet exec JetBrains.ClrStack.Worker.exe --pid=N --save-to=FILE`) writes the threads of a process, or, run
// with `--port=N`, answers the front end's requests for them over the protocol.
package standins.dotnet

import java.io.File
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.attribute.PosixFilePermissions
import com.jetbrains.rider.model.clrStackWorker.ClrThreadStack
import com.jetbrains.rider.model.clrStackWorker.CollectStackTracesResult
import com.jetbrains.rider.model.clrStackWorker.clrStackWorkerModel
import java.time.OffsetDateTime
import kotlin.system.exitProcess

object DotnetStandIn {
  const val HOME_PROPERTY = "dotnet.standin.home"
  private const val PROFILER_TOOL_COMMAND = "dottrace"
  private val profilerExecutables = setOf("dottrace.exe", "dotMemory.exe")
  private const val STACK_WORKER = "JetBrains.ClrStack.Worker.exe"

  /** Writes a `dotnet` launcher script into [dir] that runs this stand-in with [classPath]; returns its path. */
  @JvmStatic
  fun writeLauncher(dir: Path, classPath: String): Path {
    Files.createDirectories(dir)
    val java = Path.of(System.getProperty("java.home"), "bin", "java")
    val script = dir.resolve("dotnet")
    Files.writeString(script, "#!/bin/sh\nexec \"$java\" -D$HOME_PROPERTY=\"$dir\" -cp \"$classPath\" ${DotnetStandIn::class.java.name} \"$@\"\n")
    Files.setPosixFilePermissions(script, PosixFilePermissions.fromString("rwxr-xr-x"))
    return script
  }

  @JvmStatic
  fun main(args: Array<String>) {
    exitProcess(run(args.toList()))
  }

  private fun run(arguments: List<String>): Int {
    // `exec [--runtimeconfig FILE] ASSEMBLY ...` runs the assembly
    var args = arguments
    if (args.firstOrNull() == "exec") {
      args = args.drop(1)
      if (args.firstOrNull() == "--runtimeconfig") args = args.drop(2)
    }
    val first = args.firstOrNull() ?: return usage()
    return when {
      File(first).name in profilerExecutables -> Profiler.run(args.drop(1))
      File(first).name == STACK_WORKER -> StackWorker.run(args.drop(1))
      first == PROFILER_TOOL_COMMAND ->
        if (PROFILER_TOOL_COMMAND in installedTools().values) Profiler.run(args.drop(1))
        else fail("Could not execute because the specified command or file was not found: $first")
      first == "new" && args.getOrNull(1) == "tool-manifest" -> newToolManifest()
      first == "tool" -> tool(args.drop(1))
      else -> usage()
    }
  }

  private fun usage(): Int = fail("Usage: dotnet <profiler.exe> ... | dotnet new tool-manifest | dotnet tool install|uninstall|list <package>")

  private fun fail(message: String): Int {
    System.err.println(message)
    return 1
  }

  private fun newToolManifest(): Int {
    val manifest = File(".config", "dotnet-tools.json").absoluteFile
    if (manifest.exists()) return fail("The manifest file already exists: $manifest")
    manifest.parentFile.mkdirs()
    manifest.writeText("{\n  \"version\": 1,\n  \"isRoot\": true,\n  \"tools\": {}\n}\n")
    println("The template \"Dotnet local tool manifest file\" was created successfully.")
    return 0
  }

  private fun toolsFile(): File = File(System.getProperty(HOME_PROPERTY) ?: System.getProperty("user.dir"), "installed-tools.txt")

  /** Installed tools: package id to command name. */
  private fun installedTools(): Map<String, String> {
    val file = toolsFile()
    if (!file.exists()) return emptyMap()
    return file.readLines().filter { it.isNotBlank() }.associate { it.substringBefore(' ') to it.substringAfter(' ') }
  }

  private fun saveTools(tools: Map<String, String>) {
    toolsFile().writeText(tools.entries.joinToString("") { "${it.key} ${it.value}\n" })
  }

  private fun tool(args: List<String>): Int {
    val packageId = args.getOrNull(1)?.lowercase()
    val tools = installedTools().toMutableMap()
    return when (args.firstOrNull()) {
      "install" -> {
        if (packageId == null) return fail("A package id is required")
        if (packageId in tools) return fail("Tool '$packageId' is already installed.")
        tools[packageId] = if (packageId.contains(PROFILER_TOOL_COMMAND)) PROFILER_TOOL_COMMAND else packageId.substringAfterLast('.')
        saveTools(tools)
        println("Tool '$packageId' (version '$TOOL_VERSION') was successfully installed.")
        0
      }
      "uninstall" -> {
        if (packageId == null) return fail("A package id is required")
        if (tools.remove(packageId) == null) return fail("A tool with the package Id '$packageId' could not be found.")
        saveTools(tools)
        println("Tool '$packageId' (version '$TOOL_VERSION') was successfully uninstalled.")
        0
      }
      "list" -> {
        println(String.format("%-40s%-20s%s", "Package Id", "Version", "Commands"))
        println("-".repeat(70))
        for ((id, command) in tools) {
          if (packageId == null || id == packageId) println(String.format("%-40s%-20s%s", id, TOOL_VERSION, command))
        }
        0
      }
      else -> usage()
    }
  }

  private const val TOOL_VERSION = "1.0.0"
}

/** The profiler's side of the line protocol: commands come on stdin, events go to stdout as `##dotTrace[...]` lines. */
private object Profiler {
  fun run(args: List<String>): Int {
    // the profiler's own arguments end at `--`; what follows belongs to the program it starts
    val own = args.takeWhile { it != "--" }
    val options = own.filter { it.startsWith("--") }.associate { it.removePrefix("--").substringBefore('=') to it.substringAfter('=', "") }
    val positional = own.filter { !it.startsWith("--") }
    return when (positional.firstOrNull()) {
      "attach" -> attach(positional.getOrNull(1)?.toLongOrNull(), options)
      "get-snapshot" -> memorySnapshot(positional.getOrNull(1)?.toLongOrNull(), options)
      "start" -> start(args, options)
      else -> {
        System.err.println("Unknown profiler command: ${positional.firstOrNull()}")
        1
      }
    }
  }

  private fun event(name: String, details: String? = null) {
    println(if (details == null) "##dotTrace[\"$name\"]" else "##dotTrace[\"$name\", {$details}]")
    System.out.flush()
  }

  private fun alive(pid: Long?) = pid != null && ProcessHandle.of(pid).map { it.isAlive }.orElse(false)

  private fun writeSnapshot(file: File, pid: Long, kind: String, started: OffsetDateTime) {
    file.absoluteFile.parentFile.mkdirs()
    val command = ProcessHandle.of(pid).flatMap { it.info().command() }.orElse("")
    file.writeText("snapshot\nkind=$kind\npid=$pid\ncommand=$command\nstarted=$started\nsaved=${OffsetDateTime.now()}\n")
  }

  private fun attach(pid: Long?, options: Map<String, String>): Int {
    if (!alive(pid)) {
      println("Unable to start profiling: no process with pid $pid")
      return 1
    }
    val target = File(options["save-to"] ?: return 1)
    val kind = options["profiling-type"] ?: "Sampling"
    val started = OffsetDateTime.now()
    event("started", "\"pid\": $pid")
    val input = System.`in`.bufferedReader()
    while (true) {
      val line = input.readLine()?.trim() ?: return 0
      when (line) {
        "##dotTrace[\"get-snapshot\"]" ->
          if (alive(pid)) {
            writeSnapshot(target, pid!!, kind, started)
            event("snapshot-saved", "\"filename\": \"${target.absolutePath}\"")
          }
          else event("get-snapshot-error", "\"message\": \"process $pid has exited\"")
        "##dotTrace[\"disconnect\"]" -> {
          event("disconnected")
          return 0
        }
      }
    }
  }

  private fun memorySnapshot(pid: Long?, options: Map<String, String>): Int {
    if (!alive(pid)) {
      System.err.println("No process with pid $pid")
      return 1
    }
    writeSnapshot(File(options["save-to-file"] ?: return 1), pid!!, "Memory", OffsetDateTime.now())
    return 0
  }

  /**
   * `start [options] PROGRAM -- ARGS`: runs the program under the profiler; each `get-snapshot` command written to the
   * service-input file saves a snapshot into the target folder. Ends with the program's exit code.
   */
  private fun start(args: List<String>, options: Map<String, String>): Int {
    val dir = File(options["save-to"] ?: options["save-to-dir"] ?: return 1)
    val kind = options["profiling-type"] ?: "Memory"
    val command = args.dropWhile { it != "start" }.drop(1).takeWhile { it != "--" }.filter { !it.startsWith("--") } +
                  args.dropWhile { it != "--" }.drop(1)
    if (command.isEmpty()) return 1
    val started = OffsetDateTime.now()
    val process = ProcessBuilder(command).inheritIO().start()
    event("started", "\"pid\": ${process.pid()}")
    val input = options["service-input"]?.let(::File)
    var commandsRead = 0
    var snapshots = 0
    while (!process.waitFor(100, java.util.concurrent.TimeUnit.MILLISECONDS)) {
      val commands = input?.takeIf { it.isFile }?.readLines()?.filter { it.isNotBlank() } ?: continue
      for (line in commands.drop(commandsRead)) {
        if (line.trim() == "##dotTrace[\"get-snapshot\"]") {
          val snapshot = File(dir, "$kind-${process.pid()}-${++snapshots}.snapshot")
          writeSnapshot(snapshot, process.pid(), kind, started)
          event("snapshot-saved", "\"filename\": \"${snapshot.absolutePath}\"")
        }
      }
      commandsRead = commands.size
    }
    return process.exitValue()
  }
}

/**
 * The CLR stack worker: run once, writes the threads of the process with the pid given to the file given; run with
 * `--port=N` (as the front end keeps it running), answers the front end's stack requests on that port until it is closed.
 */
private object StackWorker {
  fun run(args: List<String>): Int {
    val options = args.filter { it.startsWith("--") }.associate { it.removePrefix("--").substringBefore('=') to it.substringAfter('=', "") }
    options["port"]?.toIntOrNull()?.let { return serve(it, options["parentPid"]?.toLongOrNull()) }
    val pid = options["pid"]?.toLongOrNull()
    val process = pid?.let { ProcessHandle.of(it).orElse(null) }?.takeIf { it.isAlive }
    if (process == null) {
      System.err.println("No process with pid $pid")
      return 1
    }
    val target = File(options["save-to"] ?: return 1)
    val text = buildString {
      appendLine("Threads of process $pid (${process.info().command().orElse("")}), ${OffsetDateTime.now()}")
      appendLine()
      // each thread's id, name and state as the OS reports them
      val tasks = File("/proc/$pid/task").listFiles()?.sortedBy { it.name.toLongOrNull() } ?: emptyList()
      for (task in tasks) {
        val name = runCatching { File(task, "comm").readText().trim() }.getOrDefault("?")
        val state = runCatching { File(task, "stat").readText().substringAfterLast(')').trim().substringBefore(' ') }.getOrDefault("?")
        appendLine("Thread ${task.name} \"$name\" state=$state")
      }
    }
    target.absoluteFile.parentFile.mkdirs()
    target.writeText(text)
    println("Stack traces of $pid saved to $target")
    return 0
  }

  private fun serve(port: Int, parentPid: Long?): Int {
    val lifetime = com.jetbrains.rd.util.lifetime.LifetimeDefinition()
    val scheduler = com.jetbrains.rd.util.threading.SingleThreadScheduler(lifetime, "ClrStack worker")
    val wire = com.jetbrains.rd.framework.SocketWire.Client(lifetime, scheduler, port, "ClrStackWorkerToFrontend")
    val protocol = com.jetbrains.rd.framework.Protocol("ClrStackWorker", com.jetbrains.rd.framework.Serializers(),
                                                       com.jetbrains.rd.framework.Identities(com.jetbrains.rd.framework.IdKind.Client), scheduler, wire, lifetime)
    val closed = java.util.concurrent.CompletableFuture<Int>()
    scheduler.queue {
      val model = protocol.clrStackWorkerModel
      model.collectStackTraces.set { args -> stacks(args.pid.toLong()) }
      model.close.advise(lifetime) { closed.complete(0) }
    }
    var wasConnected = false
    wire.connected.advise(lifetime) { connected -> if (connected) wasConnected = true else if (wasConnected) closed.complete(0) }
    // the worker ends with the front end that started it
    parentPid?.let { ProcessHandle.of(it).orElse(null)?.onExit()?.thenRun { closed.complete(0) } ?: closed.complete(1) }
    val code = closed.get()
    lifetime.terminate()
    return code
  }

  /** The threads of [pid] as the OS lists them, each with its name and state as its one frame. */
  private fun stacks(pid: Long): CollectStackTracesResult {
    if (ProcessHandle.of(pid).map { it.isAlive }.orElse(false) != true) return CollectStackTracesResult("No process with pid $pid", 0, 0, 0, emptyList())
    val tasks = File("/proc/$pid/task").listFiles()?.sortedBy { it.name.toLongOrNull() } ?: emptyList()
    val threads = tasks.map { task ->
      val name = runCatching { File(task, "comm").readText().trim() }.getOrDefault("?")
      val state = runCatching { File(task, "stat").readText().substringAfterLast(')').trim().substringBefore(' ') }.getOrDefault("?")
      ClrThreadStack(task.name.toIntOrNull() ?: 0, listOf("\"$name\" state=$state"))
    }
    return CollectStackTracesResult(null, 0, 0, 0, threads)
  }
}
