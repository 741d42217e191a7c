// Stand-in for the backend's diagnostics: where it logs, the front end's log categories it traces, its troubleshooting text
// and special paths, and its memory readings.
package com.jetbrains.rd.backend

import com.jetbrains.ide.model.loggers.loggerModel
import com.jetbrains.rd.ide.model.Solution
import com.jetbrains.rider.model.RdMemoryUsageState
import com.jetbrains.rider.model.RdProjectModelDumpFlags
import com.jetbrains.rider.model.RdProjectModelDumpParams
import com.jetbrains.rider.model.projectModelTasks
import com.jetbrains.rider.model.RdSpecialPath
import com.jetbrains.rider.model.RdSpecialPathKind
import com.jetbrains.rider.model.diagnosticsModel
import java.io.File
import java.lang.management.ManagementFactory
import java.util.Timer
import kotlin.concurrent.timer

private val startedAt = System.currentTimeMillis()

/** The folder the front end told this process to log into, if it did. */
private val logDir: File? get() = System.getenv("RESHARPER_HOST_LOG_DIR")?.let(::File)

/** This process's log: the front end copies its output into a `*-out.log` of the log folder, named with its pid or `backend`. */
fun backendLogFile(): File? {
  val dir = logDir ?: return null
  val pid = ProcessHandle.current().pid().toString()
  val outs = dir.listFiles { f -> f.name.endsWith("-out.log") }.orEmpty()
  return outs.filter { it.name.contains(pid) }.maxByOrNull { it.lastModified() }
         ?: File(dir, "backend-out.log").takeIf { it.isFile }
}

fun Backend.bindDiagnostics() {
  backendLogFile()?.let { protocol.loggerModel.backendLogFilePath.set(it.absolutePath) }
  // the front end's debug log categories are traced beside those turned on here, each set replacing the one before
  var fromFrontEnd = emptyList<String>()
  protocol.loggerModel.traceCategories.advise(lifetime) { categories ->
    tracedCategories.removeAll(fromFrontEnd.toSet())
    tracedCategories.addAll(categories)
    fromFrontEnd = categories
    log("log categories traced at the front end's request: ${categories.joinToString().ifEmpty { "none" }}")
  }
}

fun Backend.openDiagnosticsSolution(id: Int, solution: Solution) {
  val model = solution.diagnosticsModel
  solution.projectModelTasks.dumpProjectModel.set { params -> dumpProjectModel(id, params) }
  model.getGeneralInfo.set { _ -> generalInfo(id) }
  specialPaths().forEach { (key, path) -> model.specialPaths[key] = path }

  // readings go out every second while the front end shows them, and once more right after a collection it asked for
  val indicator = model.memoryUsageIndicator
  var readings: Timer? = null
  indicator.isEnabled.advise(lifetime) { enabled ->
    readings?.cancel()
    readings = if (enabled) timer("Backend memory readings", daemon = true, period = 1000L) {
      protocol.scheduler.queue { if (indicator.isEnabled.value) indicator.state.set(memoryReading()) }
    } else null
  }
  lifetime.onTermination { readings?.cancel() }
  indicator.gcCollect.advise(lifetime) {
    log("garbage collection asked for by the front end")
    System.gc()
    indicator.state.set(memoryReading())
  }
}

/** The solution's projects as read from disk, with their files when the dump is full. */
private fun Backend.dumpProjectModel(id: Int, params: RdProjectModelDumpParams): String = buildString {
  val loaded = openSolutions[id] ?: return "Solution $id is not loaded"
  if (params.solutionDump.enabled) appendLine("Solution ${loaded.path}")
  for (project in loaded.projects) {
    appendLine("Project ${project.name}: ${project.projectFile}")
    if (params.flags == RdProjectModelDumpFlags.Full) project.files.forEach { appendLine("  $it") }
  }
}

private fun Backend.generalInfo(id: Int): String = buildString {
  appendLine("Backend pid: ${ProcessHandle.current().pid()}")
  appendLine("Runtime: Java ${Runtime.version()} (${System.getProperty("java.vm.name")})")
  appendLine("Up for: ${(System.currentTimeMillis() - startedAt) / 1000} s")
  // the runtime's garbage collector settings this process was started with
  val gc = System.getenv().filterKeys { it.startsWith("DOTNET_gc", ignoreCase = true) }.toSortedMap()
  appendLine("GC settings: ${gc.entries.joinToString().ifEmpty { "the runtime's defaults" }}")
  appendLine("Traced log categories: ${tracedCategories.sorted().joinToString().ifEmpty { "none" }}")
  val loaded = openSolutions[id]
  if (loaded == null) appendLine("Solution: not loaded")
  else {
    appendLine("Solution: ${loaded.path}")
    loaded.projects.forEach { appendLine("  Project ${it.name}: ${it.projectFile} (${it.files.size} files)") }
  }
  val memory = memoryReading()
  appendLine("Managed memory: ${memory.allocatedManagedMemory / 1024 / 1024} MB of ${memory.workingSet / 1024 / 1024} MB")
}

/** The paths this process uses, by a key of its own: its log folder and log, its configuration folder and log configuration. */
private fun specialPaths(): Map<String, RdSpecialPath> = buildMap {
  logDir?.let { put("logDir", RdSpecialPath("BACKEND log folder", it.absolutePath, RdSpecialPathKind.Folder)) }
  backendLogFile()?.let { put("log", RdSpecialPath("BACKEND log", it.absolutePath, RdSpecialPathKind.File)) }
  System.getenv("RESHARPER_HOST_CONFIG_DIR")?.let { put("configDir", RdSpecialPath("BACKEND config folder", it, RdSpecialPathKind.Folder)) }
  System.getenv("RESHARPER_LOG_CONF")?.let { put("logConf", RdSpecialPath("BACKEND log configuration", it, RdSpecialPathKind.File)) }
}

/** This process's memory now; the collectors of the young generation count as generation 0, the others as generation 2. */
fun memoryReading(): RdMemoryUsageState {
  val runtime = Runtime.getRuntime()
  val heap = ManagementFactory.getMemoryMXBean().heapMemoryUsage
  val nonHeap = ManagementFactory.getMemoryMXBean().nonHeapMemoryUsage
  var young = 0L
  var old = 0L
  for (gc in ManagementFactory.getGarbageCollectorMXBeans()) {
    val count = gc.collectionCount.coerceAtLeast(0)
    if (gc.name.contains("Young") || gc.name.contains("Scavenge") || gc.name.contains("Copy") || gc.name.contains("ParNew")) young += count else old += count
  }
  return RdMemoryUsageState(
    allocatedManagedMemory = heap.used,
    workingSet = heap.committed + nonHeap.committed,
    privateMemorySize = runtime.totalMemory(),
    virtualMemorySize = runtime.maxMemory(),
    collectionCount0 = young.toInt(),
    collectionCount1 = 0,
    collectionCount2 = old.toInt(),
    collectionCountLoh = 0
  )
}
