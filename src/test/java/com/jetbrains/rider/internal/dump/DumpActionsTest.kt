/*
 * Runs the internal dump actions against a hand-built project and checks the text files they write
 * under the sandbox's log/dumps folder. Before each test, a host application starts in unit-test
 * mode with its config, system and log paths inside the JUnit temp folder. A ProjectImpl is then
 * built on an empty .sln file and added to the project manager. The dump helper fires an action on
 * the event dispatch thread with a data context that answers only the project key. It then reads
 * back the one dump file whose name starts with a given prefix.
 */
package com.jetbrains.rider.internal.dump

import com.intellij.idea.HostLauncher
import com.intellij.openapi.actionSystem.ActionManager
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.CommonDataKeys
import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.actionSystem.CustomShortcutSet
import com.intellij.openapi.project.ProjectManager
import com.intellij.openapi.project.impl.ProjectImpl
import com.intellij.openapi.project.impl.ProjectManagerImpl
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.platform.backend.workspace.WorkspaceModel
import com.jetbrains.rider.model.RdNullLocation
import com.jetbrains.rider.model.RdSolutionFolderDescriptor
import com.jetbrains.rider.projectView.workspace.ProjectModelEntity
import com.jetbrains.rider.projectView.workspace.impl.WorkspaceModelUpdater
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeEach
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.awt.EventQueue
import java.io.ByteArrayOutputStream
import java.io.PrintStream
import java.nio.file.Files
import java.nio.file.Path
import java.util.UUID
import javax.swing.KeyStroke

/** The internal dumps of the actions' shortcuts and of the project model, run by id in an open project. */
class DumpActionsTest {
  /**
   * JUnit gives each test method a new folder, so one test's dump files never show up in another
   * test's log/dumps listing.
   */
  @TempDir
  lateinit var sandbox: Path
  private lateinit var launcher: HostLauncher
  private lateinit var project: ProjectImpl

  @BeforeEach
  fun openProject() {
    // These are set before the launcher starts so the host's folders lie in the sandbox; dump
    // expects its files under sandbox/log/dumps.
    System.setProperty("idea.config.path", sandbox.resolve("config").toString())
    System.setProperty("idea.system.path", sandbox.resolve("system").toString())
    System.setProperty("idea.log.path", sandbox.resolve("log").toString())
    // The host's console output goes to an in-memory buffer that nothing reads.
    launcher = HostLauncher(PrintStream(ByteArrayOutputStream(), true), unitTestMode = true).apply { start(listOf("update")) }
    // An empty solution file is enough for ProjectImpl here; its Sln folder is also the parent of
    // the Lib folder in the project model test.
    val solution = Files.writeString(Files.createDirectories(sandbox.resolve("Sln")).resolve("Sln.sln"), "")
    project = ProjectImpl(solution).also {
      // Registered under the application, the project is disposed along with it.
      Disposer.register(launcher.application, it)
      launcher.descriptor.registerProjectParts(it)
      // Marked opened and added to the project manager by hand, because no open-project call is
      // made.
      it.opened = true
      (ProjectManager.getInstance() as ProjectManagerImpl).add(it)
    }
  }

  /**
   * Returns the text of the one dump file whose name starts with name; single throws if no file or
   * more than one file matches, so each prefix can be dumped only once per sandbox.
   */
  private fun dump(actionId: String, name: String): String {
    val action = ActionManager.getInstance().getAction(actionId)!!
    // Only the project key gets an answer; every other data key gets null.
    val context = DataContext { if (it == CommonDataKeys.PROJECT.name) project else null }
    // invokeAndWait returns only after actionPerformed has finished on the event dispatch thread,
    // and the read below relies on the file being written by then.
    EventQueue.invokeAndWait { action.actionPerformed(AnActionEvent.createFromDataContext("test", action.templatePresentation.clone(), context)) }
    return sandbox.resolve("log/dumps").toFile().listFiles()!!.single { it.name.startsWith(name) }.readText()
  }

  @Test
  fun `the shortcuts dump lists each action with its shortcuts and the actions they clash with`() {
    // Giving both actions the same Ctrl+Alt+S set makes them clash.
    val ctrlAltS = CustomShortcutSet(KeyStroke.getKeyStroke("ctrl alt S"))
    ActionManager.getInstance().getAction("DumpShortcutsAction")!!.shortcutSet = ctrlAltS
    ActionManager.getInstance().getAction("DumpMenuPaths")!!.shortcutSet = ctrlAltS

    val text = dump("DumpShortcutsAction", "Keyboard_shortcuts")
    assertTrue(text.startsWith("=== Keyboard Shortcuts ===\n"), text)
    // An action's line is its id padded to 40 columns, then its text.
    assertTrue(text.contains("DumpShortcutsAction".padEnd(40) + "Keyboard shortcuts\n"), text)
    // The escaped dollar keeps a literal $default keymap name; the tab and name are padded to 38
    // columns, and then comes the shortcut with the action it clashes with.
    assertTrue(text.contains("\t\$default".padEnd(38) + "\t Ctrl+Alt+S (Conflicts with: DumpMenuPaths)\n"), text)
  }

  @Test
  fun `the project model dump lists the workspace model's entities`() {
    // The folder must exist on disk, or findFileByNioFile returns null and the !! below throws.
    val lib = Files.createDirectories(sandbox.resolve("Sln/Lib"))
    val model = WorkspaceModel.getInstance(project)
    model.updateProjectModel("test") {
      // This adds one solution folder entity named Lib with no children from
      // RiderBackendEntitySource, with a fixed UUID(0, 1) id.
      it.addEntity(ProjectModelEntity(RdSolutionFolderDescriptor(UUID(0, 1), null, "Lib", RdNullLocation(), false), emptyList(),
                                      WorkspaceModelUpdater.RiderBackendEntitySource) {
        url = model.virtualFileUrlManager.getOrCreateFromUrl(LocalFileSystem.getInstance().findFileByNioFile(lib)!!.url)
      })
    }
    // The action writes both a ContentModel dump and a WorkspaceModel dump; dump reads the first,
    // and the second is read directly below.
    dump("DumpIdeaProjectModelAction", "ContentModel").let { assertTrue(it.startsWith("=== IDEA Content Model ===\n"), it) }
    val workspace = sandbox.resolve("log/dumps").toFile().listFiles()!!.single { it.name.startsWith("WorkspaceModel") }.readText()
    // Entities are grouped by source, then by entity type, with each level indented one tab
    // deeper.
    assertTrue(workspace.startsWith("=== IDEA Workspace Model ===\n\nEntitySource: RiderBackendEntitySource\n\tEntityType: ${ProjectModelEntity::class.java.name}\n\t\t"), workspace)
    assertTrue(workspace.endsWith(" ID=null Name=Lib Type=RdSolutionFolderDescriptor\n"), workspace)
  }
}
