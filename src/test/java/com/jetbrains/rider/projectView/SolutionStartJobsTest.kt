/*
 * Checks what opening a solution sets off: the backend's loaded state, the post-load
 * notifications, and the project-view and editor-tab refreshes caused by file and status changes.
 * Each test starts a host in unit-test mode, registers two recording extensions through an extra
 * plugin descriptor, connects a Backend to the host's only protocol port, opens a small solution
 * written to disk, and waits until the workspace model holds the Sub folder. RecordingView and
 * CountingLoadNotification keep what they observe in companion-object state, so open() resets that
 * state before launching, and the tests poll it with awaitTrue. Every workspace-model read goes
 * through entities(), which runs on the AWT event thread.
 */
package com.jetbrains.rider.projectView

import com.intellij.idea.HostLauncher
import com.intellij.notification.Notification
import com.intellij.openapi.command.CommandProcessor
import com.intellij.openapi.fileEditor.ex.FileEditorManagerEx
import com.intellij.openapi.fileTypes.PlainTextFileType
import com.intellij.openapi.project.Project
import com.intellij.openapi.vcs.FileStatus
import com.intellij.openapi.vcs.FileStatusManager
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.platform.backend.workspace.WorkspaceModel
import com.jetbrains.rd.backend.Backend
import com.jetbrains.resharper.model.awaitTrue
import com.jetbrains.rd.ide.model.solutionModel
import com.jetbrains.rider.model.RdProjectStatus
import com.jetbrains.rider.model.projectModelViewStatuses
import com.jetbrains.rider.projectView.notifications.SolutionLoadNotification
import com.jetbrains.rider.projectView.workspace.ProjectModelEntity
import com.jetbrains.rider.projectView.workspace.getId
import com.jetbrains.rider.projectView.workspace.getProjectModelEntities
import com.jetbrains.rider.protocol.ProtocolHostWithBackend
import com.jetbrains.rider.protocol.protocolManager
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.BeforeEach
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.Timeout
import org.junit.jupiter.api.io.TempDir
import java.awt.EventQueue
import java.io.ByteArrayOutputStream
import java.io.PrintStream
import java.nio.file.Files
import java.nio.file.Path
import java.util.Collections
import java.util.concurrent.atomic.AtomicInteger

/** A project view that notes the folders it is asked to refresh. */
class RecordingView : ProjectModelViewUpdater {
  /**
   * Bulk refreshes are not recorded, so tests only see targeted refreshes of a file or an entity.
   */
  override fun updateAll() {}
  override fun updateAllPresentations() {}
  /**
   * Each kind of refresh gets its own prefix, so "file node X" (the file alone), "node X" (an
   * entity alone), "entity X" and "file X" (with children) can be told apart in the list.
   */
  override fun update(file: VirtualFile) {
    refreshed.add("file node ${file.name}")
  }
  override fun update(entity: ProjectModelEntity?) {
    // A null entity is recorded as "node null".
    refreshed.add("node ${entity?.name}")
  }
  override fun updateWithChildren(entity: ProjectModelEntity) {
    refreshed.add("entity ${entity.name}")
  }
  override fun updateWithChildren(file: VirtualFile) {
    refreshed.add("file ${file.name}")
  }
  override fun prepareFirstTime() {}

  companion object {
    /**
     * The platform creates the extension instance, so the tests reach its records through this
     * shared list; the synchronized wrapper puts adds from platform threads and the test thread's
     * contains checks under one lock.
     */
    val refreshed: MutableList<String> = Collections.synchronizedList(mutableListOf())
  }
}

/** A post-load notification that counts how often it is asked for. */
class CountingLoadNotification(project: Project) : SolutionLoadNotification(project) {
  override val settingName = "test.load.notification.off"
  override fun createNotification(): Notification? {
    // Every request is counted and null is returned, so no notification is actually shown; the
    // test then checks that the count stays at one.
    asked.incrementAndGet()
    return null
  }

  companion object {
    /**
     * Atomic because a platform thread increments it while the test thread reads it.
     */
    val asked = AtomicInteger()
  }
}

/** The program opens a solution with the backend stand-in; what its start and its workspace model drive. */
@Timeout(60)
class SolutionStartJobsTest {
  /**
   * A fresh directory for each test; config, system, log and the solution all live under it.
   */
  @TempDir
  lateinit var sandbox: Path

  private lateinit var launcher: HostLauncher
  private lateinit var backend: Backend
  private lateinit var project: Project
  private lateinit var app: Path

  @BeforeEach
  fun open() {
    // These are set before HostLauncher is created, so that what the host writes for this test
    // stays inside sandbox.
    System.setProperty("idea.config.path", sandbox.resolve("config").toString())
    System.setProperty("idea.system.path", sandbox.resolve("system").toString())
    System.setProperty("idea.log.path", sandbox.resolve("log").toString())
    System.setProperty("rider.disable.resharper.backend", "true")
    // The companion state outlives each test instance, so it must be cleared before the host can
    // record anything new.
    RecordingView.refreshed.clear()
    CountingLoadNotification.asked.set(0)
    // Layout: sln/App.sln names App/App.csproj, which sits next to Program.cs and Sub/Util.cs; Sub
    // is the folder setup waits on and the one the new-file test writes into.
    val sln = sandbox.resolve("sln/App.sln")
    app = Files.createDirectories(sandbox.resolve("sln/App"))
    Files.writeString(sln, "Project(\"{FAE04EC0-301F-11D3-BF4B-00C04F79EFBC}\") = \"App\", \"App\\App.csproj\", \"{6F8B7A61-2B1E-4A5C-9C1D-1B2F3A4B5C61}\"\nEndProject\n")
    Files.writeString(app.resolve("App.csproj"), "<Project />")
    Files.writeString(app.resolve("Program.cs"), "class Program {}")
    Files.writeString(Files.createDirectories(app.resolve("Sub")).resolve("Util.cs"), "class Util {}")

    // The launcher's console output goes to a buffer nobody reads.
    launcher = HostLauncher(PrintStream(ByteArrayOutputStream(), true), unitTestMode = true)
    launcher.start(emptyList())
    // Loaded after start(), this descriptor adds RecordingView, CountingLoadNotification and a
    // plain-text file type for .txt, so the Notes.txt made by a test gets a file type.
    val extra = sandbox.resolve("extra.xml")
    Files.writeString(extra, """<idea-plugin><id>test</id><extensions defaultExtensionNs="com.intellij">
      <rider.projectModelViewUpdater implementation="${RecordingView::class.java.name}"/>
      <solutionLoadNotification implementation="${CountingLoadNotification::class.java.name}"/>
      <fileType name="PLAIN_TEXT" implementationClass="${PlainTextFileType::class.java.name}" fieldName="INSTANCE" extensions="txt"/>
      </extensions></idea-plugin>""")
    launcher.descriptor.load(extra.toUri().toURL())
    // single() fails the setup unless the host has exactly one protocol host.
    val host = launcher.application.protocolManager.protocolHosts.single() as ProtocolHostWithBackend
    backend = Backend(host.wire.realWire.port).apply { start() }
    project = launcher.openProject(sln)
    // The Sub entity shows up only after the backend's project model has reached the workspace
    // model, so every test starts from a synced model.
    awaitTrue("the project model in the workspace model") { entities(app.resolve("Sub")).isNotEmpty() }
  }

  @AfterEach
  fun close() {
    // The host quits first, then the backend connection is ended.
    launcher.quit()
    backend.end(0, "test over")
  }

  private fun entities(path: Path): List<ProjectModelEntity> {
    var result = emptyList<ProjectModelEntity>()
    // invokeAndWait blocks until the read has run on the event thread, and the result comes back
    // through the captured var.
    EventQueue.invokeAndWait { result = WorkspaceModel.getInstance(project).getProjectModelEntities(path, project) }
    return result
  }

  @Test
  fun `the backend's full start-up marks the solution's backend loaded`() {
    awaitTrue("the backend is loaded") { SolutionLifecycleHost.getInstance(project).isBackendLoaded.value }
  }

  @Test
  fun `once the workspace model is synced and the project model ready, each load notification is asked for once`() {
    // Once the first request has arrived, the 300 ms sleep gives a duplicate request time to show
    // up, so a second call in that window fails the assert.
    awaitTrue("the notification was asked for") { CountingLoadNotification.asked.get() == 1 }
    Thread.sleep(300)
    assertEquals(1, CountingLoadNotification.asked.get())
  }

  @Test
  fun `a file the user creates refreshes its folder in the project view and the tabs of the open editors`() {
    // An open editor is needed so the test has tab presentation updates to count.
    launcher.openFile("App/Program.cs")
    val tabs = FileEditorManagerEx.getInstanceEx(project)
    // This is the baseline; the check below needs a count strictly above it.
    val before = tabs.presentationUpdates
    // The file is created inside a command and a write action on the event thread, the same way a
    // user's edit would run.
    EventQueue.invokeAndWait {
      CommandProcessor.getInstance().executeCommand(project, {
        launcher.application.runWriteAction { LocalFileSystem.getInstance().findFileByNioFile(app.resolve("Sub"))!!.createChildData(this, "Notes.txt") }
      }, "New file", null)
    }
    // Both entries are needed: the folder is refreshed once as a project-model entity with
    // children and once as a virtual file with children.
    awaitTrue("the folder is refreshed") { RecordingView.refreshed.containsAll(listOf("entity Sub", "file Sub")) }
    awaitTrue("the tabs are redrawn once the new item is in the workspace model") { tabs.presentationUpdates > before }
  }

  @Test
  fun `a project status the backend sets is kept for the project, and its node is redrawn`() {
    // Util.cs's parent is Sub, and Sub's parent is the App project entity.
    val appProject = entities(app.resolve("Sub/Util.cs")).single().parentEntity!!.parentEntity!!
    var id = 0
    // The id is read on the event thread; !! fails the test if the project has no id.
    EventQueue.invokeAndWait { id = appProject.getId(project)!! }
    val statuses = ProjectModelStatuses.getInstance(project)
    // The empty invokeAndWait lets everything already queued on the event thread run before the
    // backend changes the status.
    EventQueue.invokeAndWait { }
    // The status is written into the backend's map, keyed by the project's id, on the protocol's
    // own scheduler.
    backend.protocol.scheduler.queue {
      backend.protocol.solutionModel.solutions.values.single().projectModelViewStatuses.projectStatuses[id] = RdProjectStatus.Ready
    }
    awaitTrue("the status is kept") { statuses.getProjectStatus(appProject) == RdProjectStatus.Ready }
    // "node App" comes from update(entity) with the project entity named App.
    awaitTrue("the project's node is redrawn") { "node App" in RecordingView.refreshed }
  }

  @Test
  fun `a file whose status changes is redrawn in the project view`() {
    val file = LocalFileSystem.getInstance().findFileByNioFile(app.resolve("Program.cs"))!!
    // Setting the status on the event thread should lead to update(file), which records "file node
    // Program.cs".
    EventQueue.invokeAndWait { FileStatusManager.getInstance(project).setStatus(file, FileStatus.MODIFIED) }
    awaitTrue("the file's node is redrawn") { "file node Program.cs" in RecordingView.refreshed }
  }
}
