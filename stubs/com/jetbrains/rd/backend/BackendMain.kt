// Stand-in for the backend process the front end starts: connects back over the loopback wire, binds the root models, loads solutions from disk.
package com.jetbrains.rd.backend

import com.jetbrains.ide.model.loggers.loggerModel
import com.jetbrains.rd.framework.IdKind
import com.jetbrains.rd.framework.Identities
import com.jetbrains.rd.framework.Protocol
import com.jetbrains.rd.framework.Serializers
import com.jetbrains.rd.framework.SocketWire
import com.jetbrains.rd.ide.model.RdExistingSolution
import com.jetbrains.rd.ide.model.RdVirtualSolution
import com.jetbrains.rd.ide.model.Solution
import com.jetbrains.rd.ide.model.documentsOperationModel
import com.jetbrains.rd.ide.model.requestResponseModel
import com.jetbrains.rd.ide.model.RdSuccessResponse
import com.jetbrains.rd.ide.model.solutionModel
import com.jetbrains.rd.util.lifetime.LifetimeDefinition
import com.jetbrains.rd.util.reactive.IViewableMap
import com.jetbrains.rd.util.threading.SingleThreadScheduler
import com.jetbrains.rd.framework.impl.RdAsyncProperty
import com.jetbrains.rider.model.NotificationPopupModel
import com.jetbrains.rider.model.RdCancelableProgress
import com.jetbrains.rider.model.globalProgressModel
import com.jetbrains.rider.model.RdNotificationSeverity
import com.jetbrains.rider.model.RdShellModel
import com.jetbrains.rider.model.SolutionStartupKind
import com.jetbrains.rider.model.riderSolutionLifecycle
import com.jetbrains.rider.model.RiderTestModel
import com.jetbrains.rider.model.projectModelShellModel
import com.jetbrains.rider.model.rdShellModel
import com.jetbrains.rider.model.riderTestModel
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.nio.file.Files
import java.nio.file.Path
import java.time.LocalTime
import java.util.concurrent.CompletableFuture
import java.util.concurrent.ConcurrentHashMap
import kotlin.system.exitProcess

/** Starts the backend on the port given as `--Port=N` (other flags are the real backend's and are ignored) and exits with its end code. */
fun main(args: Array<String>) {
  val port = parsePort(args)
  if (port == null) {
    System.err.println("Backend: no --Port=N among the arguments ${args.toList()}")
    exitProcess(2)
  }
  val backend = Backend(port)
  // the front end ending ends the backend even before a connection is made
  ProcessHandle.current().parent().ifPresent { parent -> parent.onExit().thenRun { backend.end(1, "the front end process ended") } }
  backend.start()
  exitProcess(backend.ended.get())
}

fun parsePort(args: Array<String>): Int? =
  args.firstNotNullOfOrNull { arg -> arg.takeIf { it.startsWith("--Port=") }?.substringAfter('=')?.toIntOrNull() }

/**
 * One backend: a protocol on the server-id side over a socket to the front end's port, with the
 * models bound on its own thread. [ended] completes with the exit code: 0 when the front end asks
 * for shutdown, 1 when the connection or the front end goes away.
 */
class Backend(port: Int) {
  val lifetime = LifetimeDefinition()
  private val scheduler = SingleThreadScheduler(lifetime, "Backend protocol")
  private val wire = SocketWire.Client(lifetime, scheduler, port, "BackendToFrontend")
  val protocol = Protocol("Backend", Serializers(), Identities(IdKind.Server), scheduler, wire, lifetime)
  val ended = CompletableFuture<Int>()

  /** The solutions the front end has put, by its id, as read from disk. */
  val openSolutions: Map<Int, SolutionOnDisk> get() = solutions
  private val solutions = ConcurrentHashMap<Int, SolutionOnDisk>()
  private val settings = ConcurrentHashMap<String, String>()
  private val envVariables = ConcurrentHashMap<String, String>()
  @Volatile private var clrStackWorkerPid = 0

  fun start() {
    var wasConnected = false
    wire.connected.advise(lifetime) { connected ->
      if (connected) {
        wasConnected = true
        log("connected to the front end")
      }
      else if (wasConnected) end(1, "the connection to the front end closed")
    }
    scheduler.queue { bindModels() }
  }

  fun end(code: Int, why: String) {
    if (ended.isDone) return
    log("ending ($why), exit code $code")
    ended.complete(code)
    lifetime.terminate()
  }

  // each area answers its models from its own file beside this one (fun Backend.bindX()), called here
  private fun bindModels() {
    bindShell(protocol.rdShellModel)
    protocol.projectModelShellModel
    // the front end's patch-engine requests: this backend has no patch engine, so each is done with nothing changed here but
    // by the typing assistance of a key typed ahead (which may ask for completion), the versions (and texts) the request's
    // patch leaves the front end's documents and editors at taken as this side's
    protocol.documentsOperationModel.requestResponseModel.request.set { info ->
      val before = textsBefore(info)
      takeRequestPatch(info)
      log("request ${info.requestId} (${info.kind}) done")
      answerCompletionRequest(info)
      RdSuccessResponse(info.requestId, answerTypedAhead(info, before))
    }
    bindEditors()
    bindMarkup()
    bindBreadcrumbs()
    bindTests(protocol.riderTestModel)
    bindDiagnostics()
    bindPopups()
    bindSettings()
    protocol.solutionModel.solutions.advise(lifetime) { event ->
      when (event) {
        is IViewableMap.Event.Add -> openSolution(event.key, event.newValue)
        is IViewableMap.Event.Update -> openSolution(event.key, event.newValue)
        is IViewableMap.Event.Remove -> solutions.remove(event.key)?.let { log("solution ${it.path} closed") }
      }
    }
    protocol.rdShellModel.initialized.set(true)
    protocol.riderTestModel.ready.set(true)
    log("models bound")
  }

  private fun bindShell(shell: RdShellModel) {
    shell.backendRuntime.set("Java ${Runtime.version()} (${System.getProperty("java.vm.name")})")
    shell.shutdownRequest.advise(lifetime) { if (it) end(0, "the front end asked for shutdown") }
    shell.cachesCorrupted.advise(lifetime) { if (it) log("caches marked corrupted; this backend keeps no caches") }
    shell.afterCloseSolution.advise(lifetime) { log("the front end closed its solution") }
    // calls are answered on the protocol thread in the order they come, so an answer means what came before is handled
    shell.syncImpulse.set { _ -> }
    shell.syncImpulseToCheckLatency.set { _ -> }
    shell.setClrStackWorkerPid.set { pid ->
      clrStackWorkerPid = pid
      log(if (pid == 0) "stack worker pid cleared" else "stack worker pid $pid")
    }
    shell.logException.set { _ ->
      System.err.println("Backend: exception logged at the front end's request:\n" + Exception("Logged at the front end's request").stackTraceToString())
      protocol.loggerModel.backendException.fire("Logged at the front end's request\n\n" + Exception().stackTrace.joinToString("\n") { "  at $it" })
    }
    shell.startMonitoring.set { _ -> "http://127.0.0.1:${monitoring.address.port}/" }
  }

  // the monitoring page: this backend's threads and their states, served on loopback once asked for
  private val monitoring by lazy {
    HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0).apply {
      createContext("/") { exchange ->
        val page = Thread.getAllStackTraces().keys.sortedBy { it.name }.joinToString("\n") { "${it.name}: ${it.state}" }.toByteArray()
        exchange.sendResponseHeaders(200, page.size.toLong())
        exchange.responseBody.use { it.write(page) }
      }
      start()
    }
  }

  private fun bindTests(tests: RiderTestModel) {
    tests.setEnvVariable.set { entry -> envVariables[entry.key] = entry.value }
    tests.setSettings.set { entries -> entries.forEach { settings[it.key] = it.value } }
    tests.resetAllSettings.set { _ -> settings.clear() }
    tests.resetSettingsLayer.set { _ -> settings.clear() }
    tests.isSettingExist.set { key -> settings.containsKey(key) }
    tests.getSettingValue.set { key -> settings[key] ?: throw NoSuchElementException("No setting $key") }
    tests.getMonoPathOnShell.set { _ -> findOnPath("mono") }
    tests.getDotNetCliPathOnShell.set { _ -> findOnPath("dotnet") }
    tests.cleanupDocuments.set { data -> log("documents cleaned up: ${data.reason}") }
    // solutions load on this thread as they come, so by the time a call is answered nothing is left to wait for
    tests.waitForCaches.set { _ -> 0L }
    tests.syncExternalChangeProcessor.set { _ -> }
    tests.waitForWebFormsAvailabilityCache.set { _ -> }
    tests.commitPsiFile.set { _ -> 0L }
    tests.flushQueueFromTests.set { _ -> }
    tests.createSymLink.set { arg -> Files.createSymbolicLink(Path.of(arg.link), Path.of(arg.source)); Unit }
  }

  private fun openSolution(id: Int, solution: Solution) {
    val loaded = try {
      readSolution(solution)
    } catch (e: Exception) {
      // the solution opens empty, its load failure told to the user, so the front end's start goes on
      System.err.println("Backend: can't read solution $id: $e")
      val path = (solution.solutionOpenStrategy.description as? RdExistingSolution)?.let { File(it.solutionDirectory, it.solutionFileName.valueOrNull.orEmpty()).path }.orEmpty()
      protocol.rdShellModel.showNotificationPopup.start(lifetime, NotificationPopupModel("Solution load failed", "Cannot open $path: ${e.message ?: e}",
        RdNotificationSeverity.Error, false, false, null, null, null, null), null)
      SolutionOnDisk(path, emptyList(), failure = e.message ?: e.toString())
    }
    solutions[id] = loaded
    solution.close.advise(lifetime) { log("closing solution ${loaded.path}") }
    // loading the projects of a solution read is the backend's own long operation: its modal progress shows the project loading, until all are loaded
    val progress = RdCancelableProgress("Loading solution ${File(loaded.path).name}", false)
    protocol.globalProgressModel.progressState[id] = progress
    openProjectModelSolution(loaded, solution, progress)
    protocol.globalProgressModel.progressState.remove(id)
    openDiagnosticsSolution(id, solution)
    log("solution ${loaded.path} loaded: " + loaded.projects.joinToString { "${it.name} (${it.files.size} files)" })
    // a cold start: the front end need not wait for caches
    val lifecycle = solution.riderSolutionLifecycle
    lifecycle.solutionLoadingStarted.set(true)
    (lifecycle.startupKind as RdAsyncProperty<SolutionStartupKind>).set(SolutionStartupKind.Cold)
    lifecycle.isProjectModelReady.set(true)
    openEditorsSolution(id, solution)
    // typed keys are taken (its typing assist told of them) once the documents are handled
    solution.solutionLifecycle.isReadyForTyping.set(true)
    (lifecycle.readyForWork as RdAsyncProperty<Boolean>).set(true)
    // the whole start-up is done, cold, at once
    solution.solutionLifecycle.fullStartupFinished.set(com.jetbrains.rd.ide.model.RdStartupResult(true, 0L, 0L, 0L))
    openInspectionsSolution(id, solution)
    openGotoSolution(id, solution)
    openErrorCheckSolution(solution)
    openAltEnterSolution(id, solution)
    openCallHierarchySolution(solution)
    openDialogsSolution(id, solution)
    openTemplateSolution(solution)
    notifyUnloadedProjects(loaded)
    openXamarinSettings(loaded, solution)
    openCodeStyleSolution(loaded, solution)
  }

  fun log(message: String) = println("${LocalTime.now()} Backend: $message")
}

/** A project found on disk: its file, and the files under its folder (relative to it). */
data class ProjectOnDisk(val name: String, val projectFile: File, val files: List<String>) {
  /** The project's C# files. */
  fun sourceFiles() = files.filter { it.endsWith(".cs") }.map { File(projectFile.absoluteFile.parentFile, it) }

  /** Whether [file] (absolute) is one of the project's as [readProject] counts them: under its folder, in no folder it leaves out, not the project file. */
  fun holds(file: File): Boolean {
    val dir = projectFile.absoluteFile.parentFile
    if (file == dir || file == projectFile.absoluteFile || !file.startsWith(dir)) return false
    val folders = file.relativeTo(dir).invariantSeparatorsPath.split('/').let { if (file.isDirectory) it else it.dropLast(1) }
    return folders.none(::isLeftOut)
  }
}

/** A folder of a project whose files are not the project's: build output, or hidden. */
private fun isLeftOut(folderName: String) = folderName in setOf("bin", "obj") || folderName.startsWith(".")

/**
 * A solution read from disk: the projects loaded, and every entry its file names (projects, missing or filtered out, and
 * solution folders), each with the folder it is nested in; [failure] tells why the solution itself could not be read.
 */
data class SolutionOnDisk(val path: String, val projects: List<ProjectOnDisk>, val entries: List<SlnEntry> = emptyList(), val failure: String? = null)

/** A `Project(...)` entry of a solution file: a project (its file) or a solution folder, its guid and the guid of its parent folder; [filtered]: left out by a solution filter. */
data class SlnEntry(val name: String, val file: File, val guid: String, val isFolder: Boolean, val parentGuid: String?, val filtered: Boolean = false) {
  /** A project whose file is not there. */
  val isMissing: Boolean get() = !isFolder && !file.isFile
}

/** The projects a solution names: those listed in its .sln file (or, for an .slnf, those of its .sln the filter keeps), or the project files of a solution without one (paths normalized, as a path given with `..` may be). */
fun readSolution(solution: Solution): SolutionOnDisk = when (val description = solution.solutionOpenStrategy.description) {
  is RdExistingSolution -> {
    val file = File(description.solutionDirectory, description.solutionFileName.valueOrNull ?: error("The solution has no file name")).absoluteFile.normalize()
    val entries = if (file.extension.equals("slnf", ignoreCase = true)) readSlnfEntries(file) else readSlnEntries(file)
    SolutionOnDisk(file.path, entries.filter { !it.isFolder && !it.isMissing && !it.filtered }.map { readProject(it.name to it.file) }, entries)
  }
  is RdVirtualSolution -> {
    // a folder opened as a solution has the project files found under it
    val files = description.projectFilePaths.map { File(it).absoluteFile.normalize() }.ifEmpty { findProjectFiles(File(description.solutionDirectory).absoluteFile.normalize()) }
    val entries = files.map { SlnEntry(it.nameWithoutExtension, it, java.util.UUID.nameUUIDFromBytes(it.absolutePath.toByteArray()).toString(), false, null) }
    SolutionOnDisk(description.solutionDirectory, entries.filter { !it.isMissing }.map { readProject(it.name to it.file) }, entries)
  }
  else -> SolutionOnDisk("", emptyList())
}

private val projectLine = Regex("""^Project\("\{([^}]*)}"\)\s*=\s*"([^"]*)"\s*,\s*"([^"]*)"(?:\s*,\s*"\{([^}]*)}")?""")
private val nestingLine = Regex("""^\{([^}]*)}\s*=\s*\{([^}]*)}""")
private const val solutionFolderType = "2150E333-8FDC-42A3-9474-1A3956D46DE8"

/** The `Project(...) = "Name", "path", "{guid}"` entries of a .sln file, solution folders among them, each with the folder its NestedProjects section puts it in. */
fun readSlnEntries(sln: File): List<SlnEntry> {
  val lines = sln.readLines().map { it.trim() }
  val nestingStart = lines.indexOfFirst { it.startsWith("GlobalSection(NestedProjects)") }
  val parents = if (nestingStart < 0) emptyMap() else lines.drop(nestingStart + 1).takeWhile { it != "EndGlobalSection" }
    .mapNotNull { nestingLine.find(it) }.associate { it.groupValues[1].uppercase() to it.groupValues[2].uppercase() }
  return lines.mapNotNull { projectLine.find(it) }.map { match ->
    val guid = match.groupValues[4].uppercase()
    SlnEntry(match.groupValues[2], File(sln.absoluteFile.parentFile, match.groupValues[3].replace('\\', '/')).normalize(),
             guid, match.groupValues[1].equals(solutionFolderType, ignoreCase = true), parents[guid])
  }
}

/** The entries of the .sln a solution filter (.slnf) names, those whose path its "projects" list leaves out marked filtered. */
fun readSlnfEntries(slnf: File): List<SlnEntry> {
  val solution = com.google.gson.JsonParser.parseString(slnf.readText().removePrefix("\uFEFF")).asJsonObject.getAsJsonObject("solution")
  val sln = File(slnf.absoluteFile.parentFile, solution.get("path").asString.replace('\\', '/'))
  val kept = solution.getAsJsonArray("projects").map { File(sln.parentFile, it.asString.replace('\\', '/')).normalize() }.toSet()
  return readSlnEntries(sln).map { if (it.isFolder || it.file.normalize() in kept) it else it.copy(filtered = true) }
}

/** The project files under a folder, build output (bin, obj) and hidden folders left out. */
fun findProjectFiles(dir: File): List<File> = dir.walkTopDown()
  .onEnter { it == dir || (it.name !in setOf("bin", "obj") && !it.name.startsWith(".")) }
  .filter { it.isFile && it.extension in setOf("csproj", "vbproj", "fsproj") }
  .sorted().toList()

/** The files under a project's folder, build output (bin, obj) and hidden folders left out. */
fun readProject(project: Pair<String, File>): ProjectOnDisk {
  val dir = project.second.absoluteFile.parentFile
  val files = dir.walkTopDown()
    .onEnter { it == dir || !isLeftOut(it.name) }
    .filter { it.isFile && it != project.second.absoluteFile }
    .map { it.relativeTo(dir).invariantSeparatorsPath }
    .sorted()
    .toList()
  return ProjectOnDisk(project.first, project.second, files)
}

private fun findOnPath(name: String): String? =
  System.getenv("PATH")?.split(File.pathSeparatorChar)?.map { File(it, name) }?.firstOrNull { it.isFile && it.canExecute() }?.path
