package com.jetbrains.rider.document

import com.intellij.codeWithMe.ClientId
import com.intellij.idea.HostLauncher
import com.intellij.openapi.client.ClientAppSession
import com.intellij.openapi.client.ClientProjectSessionsManager
import com.intellij.openapi.client.ClientSessionsManager
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.project.ProjectManager
import com.intellij.openapi.project.impl.ProjectImpl
import com.intellij.openapi.project.impl.ProjectManagerImpl
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.vfs.LocalFileSystem
import com.jetbrains.rdclient.client.createAppSession
import com.jetbrains.rdclient.client.createProjectSession
import com.jetbrains.resharper.model.ProtocolPair
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.reactive.IScheduler
import com.jetbrains.rd.util.threading.SingleThreadScheduler
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.BeforeEach
import org.junit.jupiter.api.io.TempDir
import java.io.ByteArrayOutputStream
import java.io.PrintStream
import java.nio.file.Files
import java.nio.file.Path

/** The program started from its descriptor with a solution open, and a front-end session over a protocol pair. */
abstract class DocumentSyncTestBase {
  @TempDir
  lateinit var sandbox: Path

  val out = ByteArrayOutputStream()
  lateinit var launcher: HostLauncher
  lateinit var project: Project
  lateinit var session: ClientAppSession
  val pair = ProtocolPair(::frontScheduler)

  @BeforeEach
  fun startProgram() {
    System.setProperty("idea.config.path", sandbox.resolve("config").toString())
    System.setProperty("idea.system.path", sandbox.resolve("system").toString())
    System.setProperty("idea.log.path", sandbox.resolve("log").toString())
    val solutionDir = Files.createDirectories(sandbox.resolve("Sln"))
    Files.writeString(solutionDir.resolve("Sln.sln"), "")
    Files.writeString(solutionDir.resolve("Program.cs"), "class ab {}\n")
    launcher = HostLauncher(PrintStream(out, true), unitTestMode = true)
    launcher.start(listOf("update"))
    // opened as the launcher opens a solution, less the local session, which needs a running backend
    project = ProjectImpl(solutionDir.resolve("Sln.sln")).also {
      Disposer.register(launcher.application, it)
      launcher.descriptor.registerProjectParts(it)
      it.opened = true
      (ProjectManager.getInstance() as ProjectManagerImpl).add(it)
    }
    session = createAppSession(ClientId("front"), launcher.application, pair.front).apply { registerComponents() }
    ClientSessionsManager.getInstance().registerSession(project, session)
    ClientProjectSessionsManager.getInstance(project).registerSession(project, createProjectSession(session, project, projectSolution()))
  }

  /** The solution model the project's session serves, none by default. */
  open fun projectSolution(): Any? = null

  /** Where the front end's side of the pair runs its protocol work, a thread of its own by default. */
  open fun frontScheduler(lifetime: Lifetime): IScheduler = SingleThreadScheduler(lifetime, "front")

  /** Opens [name] of the solution's folder in an editor, as the launcher's `open` command does. */
  fun openFile(name: String) =
    FileEditorManager.getInstance(project).openFile(LocalFileSystem.getInstance().findFile(sandbox.resolve("Sln").resolve(name))!!, true)

  @AfterEach
  fun quit() {
    pair.close()
    launcher.quit()
  }
}
