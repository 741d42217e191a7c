package com.jetbrains.rider

import com.intellij.idea.HostLauncher
import com.intellij.openapi.project.Project
import com.jetbrains.rdclient.client.protocol
import com.jetbrains.resharper.model.awaitTrue
import com.jetbrains.rider.model.rdShellModel
import com.jetbrains.rider.protocol.ProtocolKeys
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.PrintStream
import java.nio.file.Path

/**
 * The program's start on [solution]: the host started from the descriptor (its paths in [sandbox], printing to [out]),
 * its backend awaited and the solution opened. The caller quits the launcher; it is quit here when the start fails.
 */
fun startOnSolution(sandbox: Path, solution: Path, out: PrintStream, unitTestMode: Boolean = true): Pair<HostLauncher, Project> {
  System.setProperty("idea.home.path", Path.of("stubs/home").toAbsolutePath().toString())
  listOf("config", "system", "log").forEach { System.setProperty("idea.$it.path", sandbox.resolve(it).toString()) }
  val launcher = HostLauncher(out, unitTestMode).apply { start(emptyList()) }
  try {
    val host = launcher.application.getUserData(ProtocolKeys.protocolManagerKey)!!.protocolHosts.single()
    awaitTrue("the backend is up") { host.session.protocol.rdShellModel.initialized.valueOrNull == true }
    return launcher to launcher.openProject(solution)
  }
  catch (e: Throwable) {
    launcher.quit()
    throw e
  }
}

/** [startOnSolution] on a solution of one project, App: App.sln, App/App.csproj and [files] (paths under the solution's folder, [sandbox]/sln) written first. */
fun startOnOneProjectSolution(sandbox: Path, files: Map<String, String>, out: PrintStream = PrintStream(ByteArrayOutputStream(), true)): Pair<HostLauncher, Project> {
  val root = sandbox.resolve("sln").toFile()
  File(root, "App.sln").apply { parentFile.mkdirs() }.writeText("""
    Project("{FAE04EC0-301F-11D3-BF4B-00C04F79EFBC}") = "App", "App\App.csproj", "{11111111-1111-1111-1111-111111111111}"
    EndProject
  """.trimIndent())
  File(root, "App/App.csproj").apply { parentFile.mkdirs() }.writeText("<Project />")
  files.forEach { (path, text) -> File(root, path).writeText(text) }
  return startOnSolution(sandbox, root.toPath().resolve("App.sln"), out)
}

/** What the backend started last wrote: the newest output log in the log folder of the first start in this test run (where every backend of the run writes). */
fun backendLog(): String = RiderEnvironment.logDirectory.listFiles { f -> f.name.startsWith("backend") && f.name.endsWith("-out.log") }!!
  .maxByOrNull { it.lastModified() }?.readText().orEmpty()
