/*
 * Checks how the host keeps the backend's project model in its workspace model, and how it serves
 * the backend's file-system and document requests. Setup opens the project by hand, step by step:
 * ProjectImpl, project parts, opened flag, project manager, local client session, components, then
 * SolutionInitializerActivity. SolutionBackend is registered as the IdeBackend project service
 * through the extra descriptor. Setup counts as done once Sub/Util.cs has an entity. Tests read
 * the workspace model on the event thread through entities() and reach the backend's side of the
 * protocol through backendSolution().
 */
package com.jetbrains.rider.projectView.workspace

import com.intellij.idea.HostLauncher
import com.intellij.openapi.client.ClientProjectSessionsManager
import com.intellij.icons.AllIcons
import com.intellij.openapi.command.CommandProcessor
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.fileTypes.PlainTextFileType
import com.intellij.openapi.project.ProjectManager
import com.intellij.openapi.project.impl.ProjectManagerImpl
import com.intellij.openapi.project.impl.ProjectImpl
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.platform.backend.workspace.WorkspaceModel
import com.jetbrains.rd.backend.Backend
import com.jetbrains.rd.ide.model.Solution
import com.jetbrains.rd.ide.model.solutionModel
import com.jetbrains.rdclient.services.IdeBackend
import com.jetbrains.rdclient.services.RdVirtualFilesProvider
import com.jetbrains.rider.document.RiderDocumentBindingService
import com.jetbrains.rider.ideaInterop.vfs.VfsWatchRootHost
import com.jetbrains.rider.projectView.calculateIcon
import icons.RiderIcons
import com.jetbrains.resharper.model.awaitTrue
import com.jetbrains.rider.model.FileTemplateModel
import com.jetbrains.rider.model.RdDeleteRequest
import com.jetbrains.rider.model.RdFromTo
import com.jetbrains.rider.model.fileSystemModel
import com.jetbrains.rider.projectView.SolutionBackend
import com.jetbrains.rider.projectView.SolutionInitializerActivity
import com.jetbrains.rider.projectView.solution
import com.jetbrains.rider.protocol.ProtocolHostWithBackend
import com.jetbrains.rider.protocol.protocolManager
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertSame
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeEach
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.Timeout
import org.junit.jupiter.api.io.TempDir
import java.awt.EventQueue
import java.io.ByteArrayOutputStream
import java.io.PrintStream
import java.nio.file.Files
import java.nio.file.Path

/** The program opens a solution of one project with the backend stand-in, which sends the project model it reads from disk. */
@Timeout(60)
class WorkspaceSyncTest {
  @TempDir
  lateinit var sandbox: Path

  private lateinit var launcher: HostLauncher
  private lateinit var backend: Backend
  /**
   * ProjectImpl rather than Project, because setup sets opened on it and hands it to
   * ProjectManagerImpl itself.
   */
  private lateinit var project: ProjectImpl
  private lateinit var app: Path

  @BeforeEach
  fun open() {
    // Set before HostLauncher is created, so everything the host writes for this test stays under
    // the fresh sandbox.
    System.setProperty("idea.config.path", sandbox.resolve("config").toString())
    System.setProperty("idea.system.path", sandbox.resolve("system").toString())
    System.setProperty("idea.log.path", sandbox.resolve("log").toString())
    System.setProperty("rider.disable.resharper.backend", "true")
    val sln = sandbox.resolve("sln/App.sln")
    app = Files.createDirectories(sandbox.resolve("sln/App"))
    Files.writeString(sln, "Project(\"{FAE04EC0-301F-11D3-BF4B-00C04F79EFBC}\") = \"App\", \"App\\App.csproj\", \"{6F8B7A61-2B1E-4A5C-9C1D-1B2F3A4B5C61}\"\nEndProject\n")
    Files.writeString(app.resolve("App.csproj"), "<Project />")
    Files.writeString(app.resolve("Program.cs"), "class Program {}")
    Files.writeString(Files.createDirectories(app.resolve("Sub")).resolve("Util.cs"), "class Util {}")

    launcher = HostLauncher(PrintStream(ByteArrayOutputStream(), true), unitTestMode = true)
    launcher.start(emptyList())
    val extra = sandbox.resolve("extra.xml")
    Files.writeString(extra, """<idea-plugin><id>test</id><extensions defaultExtensionNs="com.intellij">
      <projectService serviceInterface="${IdeBackend::class.java.name}" serviceImplementation="${SolutionBackend::class.java.name}"/>
      <fileType name="PLAIN_TEXT" implementationClass="${PlainTextFileType::class.java.name}" fieldName="INSTANCE" extensions="txt"/>
      </extensions></idea-plugin>""")
    // The descriptor is loaded after start() and before the project exists, so the project service
    // it declares is there when the project's parts are registered.
    launcher.descriptor.load(extra.toUri().toURL())
    val host = launcher.application.protocolManager.protocolHosts.single() as ProtocolHostWithBackend
    backend = Backend(host.wire.realWire.port).apply { start() }
    // (and the host's plain text files, which the descriptor does not name)
    // what the launcher does to open a project, with its components, then the init-project activity
    project = ProjectImpl(sln)
    // Registering under the application means the project is disposed when the launcher quits.
    Disposer.register(launcher.application, project)
    launcher.descriptor.registerProjectParts(project)
    project.opened = true
    (ProjectManager.getInstance() as ProjectManagerImpl).add(project)
    ClientProjectSessionsManager.getInstance(project).registerLocalSession(project)
    launcher.descriptor.createProjectComponents(project)
    // run is a suspending call; runBlocking keeps setup waiting until the initializer has
    // finished.
    runBlocking { SolutionInitializerActivity().run(project) }
    // Util.cs is the deepest item, so its entity shows that the whole tree has arrived.
    awaitTrue("the project model in the workspace model") { entities(app.resolve("Sub/Util.cs")).isNotEmpty() }
  }

  @AfterEach
  fun close() {
    launcher.quit()
    backend.end(0, "test over")
  }

  private fun entities(path: Path): List<ProjectModelEntity> {
    var result = emptyList<ProjectModelEntity>()
    EventQueue.invokeAndWait { result = WorkspaceModel.getInstance(project).getProjectModelEntities(path, project) }
    return result
  }

  /**
   * single() assumes the backend sees exactly one solution.
   */
  private fun backendSolution(): Solution = backend.protocol.solutionModel.solutions.values.single()

  @Test
  fun `the backend's project model is kept in the workspace model, items by their files, with their ids and parents`() {
    // One entity per file: Util.cs's parent is Sub, and Sub's parent is a project.
    val util = entities(app.resolve("Sub/Util.cs")).single()
    assertTrue(util.isProjectFile)
    assertEquals("Sub", util.parentEntity?.name)
    assertTrue(util.parentEntity?.parentEntity?.isProject == true)
    assertTrue(util.getId(project) != null)
    // the models the solution's initializer brings up were made with the project
    EventQueue.invokeAndWait { project.solution.getOrCreateExtension(FileTemplateModel::class) { error("not made when the project opened") } }
  }

  @Test
  fun `a file the user creates in a project folder goes to the backend as an add, and comes back as a project item`() {
    EventQueue.invokeAndWait {
      CommandProcessor.getInstance().executeCommand(project, {
        launcher.application.runWriteAction { LocalFileSystem.getInstance().findFileByNioFile(app.resolve("Sub"))!!.createChildData(this, "Notes.txt") }
      }, "New file", null)
    }
    // singleOrNull stays null until the backend's answer arrives; after that the new item must sit
    // under Sub.
    awaitTrue("the new file is a project item") { entities(app.resolve("Sub/Notes.txt")).singleOrNull()?.parentEntity?.name == "Sub" }
  }

  @Test
  fun `the project's folder is watched once the workspace model has synced, and the solution folder is warmed`() {
    // The App folder must be a root that is watched recursively.
    awaitTrue("the project folder is a watched root") {
      LocalFileSystem.getInstance().watchedRoots.any { it.rootPath == app.toString() && it.isToWatchRecursively }
    }
    val host = VfsWatchRootHost.getInstance(project)
    // startup() is called on the event thread, after which isReady is polled.
    EventQueue.invokeAndWait { host.startup() }
    awaitTrue("the solution folder is warmed") { host.isReady() }
  }

  @Test
  fun `project items get the icons of their kinds`() {
    val sub = entities(app.resolve("Sub")).single()
    EventQueue.invokeAndWait {
      // Sub's parent is the project, and the project's parent is the solution entity, which gets
      // the solution icon.
      assertSame(AllIcons.Nodes.Folder, sub.calculateIcon(project))
      assertSame(RiderIcons.FileTypes.Solution, sub.parentEntity!!.parentEntity!!.calculateIcon(project))
    }
  }

  @Test
  fun `the backend finds the file of a front-end document`() {
    val file = LocalFileSystem.getInstance().findFileByNioFile(app.resolve("Program.cs"))!!
    val id = entities(app.resolve("Program.cs")).single().getId(project)!!
    // The document of Program.cs is bound to its project-model id; !! fails if no document id is
    // returned.
    val documentId = RiderDocumentBindingService.getInstance(project).create(FileDocumentManager.getInstance().getDocument(file)!!, id)!!
    // The provider must turn the document id back into the same virtual file.
    assertEquals(file, RdVirtualFilesProvider.getInstance().findVirtualFile(documentId))
  }

  @Test
  fun `files the backend asks for are created, moved, copied and deleted through the virtual file system`() {
    // Each sync call blocks until the front end answers and reports success in its result.
    val fs = backendSolution().fileSystemModel
    // Steps: make Gen, make Gen/A.cs, copy it to B.cs, then move it to Sub/C.cs with the last
    // argument false.
    assertTrue(fs.createDirectory.sync(app.resolve("Gen").toString()).success)
    assertTrue(fs.createFile.sync(app.resolve("Gen/A.cs").toString()).success)
    assertTrue(fs.copy.sync(RdFromTo(app.resolve("Gen/A.cs").toString(), app.resolve("B.cs").toString(), false)).success)
    assertTrue(fs.move.sync(RdFromTo(app.resolve("Gen/A.cs").toString(), app.resolve("Sub/C.cs").toString(), false)).success)
    // an existing destination is not overwritten unless asked
    val refused = fs.copy.sync(RdFromTo(app.resolve("B.cs").toString(), app.resolve("Sub/C.cs").toString(), false))
    assertEquals(false, refused.success)
    assertTrue(fs.delete.sync(RdDeleteRequest(app.resolve("B.cs").toString(), true)).success)
    // Sorted so the check does not depend on listing order; Sub now holds C.cs next to Util.cs.
    assertEquals(listOf("C.cs", "Util.cs"), Files.list(app.resolve("Sub")).map { it.fileName.toString() }.sorted().toList())
    // The move emptied Gen, but Gen itself remains.
    assertEquals(0L, Files.list(app.resolve("Gen")).count())
    assertEquals(false, Files.exists(app.resolve("B.cs")))
    // the files the backend made are not turned back into project-model commands
    assertTrue(entities(app.resolve("Sub/C.cs")).isEmpty())
  }
}
