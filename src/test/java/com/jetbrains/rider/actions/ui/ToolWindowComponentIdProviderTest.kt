/*
 * Starts a host and builds a ProjectImpl for an empty solution file. It registers the project's
 * parts, marks the project opened and adds it to the project manager, then registers an app
 * session and a project session for it on the front side of a ProtocolPair. A tool window is
 * registered with one content. ComponentIdProviders makes an id from a data context holding that
 * tool window, and tryGetComponent resolves the id back through the session. Resolution gives the
 * selected content only after show, and null for another tool window name or for a project id that
 * is not open.
 */
package com.jetbrains.rider.actions.ui

import com.intellij.codeWithMe.ClientId
import com.intellij.idea.HostLauncher
import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.actionSystem.PlatformDataKeys
import com.intellij.openapi.client.ClientProjectSessionsManager
import com.intellij.openapi.client.ClientSessionsManager
import com.intellij.openapi.project.ProjectManager
import com.intellij.openapi.project.impl.ProjectImpl
import com.intellij.openapi.project.impl.ProjectManagerImpl
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.wm.ToolWindowAnchor
import com.intellij.openapi.wm.ToolWindowManager
import com.intellij.ui.content.Content
import com.jetbrains.rd.ide.model.RdProjectId
import com.jetbrains.rd.ide.model.ToolWindowComponentId
import com.jetbrains.rd.platform.getRdProjectId
import com.jetbrains.rd.ui.ComponentIdProviders
import com.jetbrains.rdclient.client.createAppSession
import com.jetbrains.rdclient.client.createProjectSession
import com.jetbrains.resharper.model.ProtocolPair
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertSame
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.io.ByteArrayOutputStream
import java.io.PrintStream
import java.nio.file.Files
import java.nio.file.Path
import javax.swing.JLabel

/** A tool window's id, made by the registered provider, finds the tool window's selected content again while it shows. */
class ToolWindowComponentIdProviderTest {
  @TempDir
  lateinit var sandbox: Path

  @Test
  fun `a tool window's id leads back to its selected content only while it shows`() {
    System.setProperty("idea.config.path", sandbox.resolve("config").toString())
    System.setProperty("idea.system.path", sandbox.resolve("system").toString())
    System.setProperty("idea.log.path", sandbox.resolve("log").toString())
    // The empty file gives the project a solution path on disk.
    Files.writeString(sandbox.resolve("Sln.sln"), "")
    val launcher = HostLauncher(PrintStream(ByteArrayOutputStream(), true), unitTestMode = true).apply { start(listOf("update")) }
    val project = ProjectImpl(sandbox.resolve("Sln.sln")).also {
      Disposer.register(launcher.application, it)
      launcher.descriptor.registerProjectParts(it)
      // The project is marked opened before it is added to the project manager.
      it.opened = true
      (ProjectManager.getInstance() as ProjectManagerImpl).add(it)
    }
    ProtocolPair().use { pair ->
      val session = createAppSession(ClientId("front"), launcher.application, pair.front).apply { registerComponents() }
      ClientSessionsManager.getInstance().registerSession(project, session)
      ClientProjectSessionsManager.getInstance(project).registerSession(project, createProjectSession(session, project, null))

      // Registers the tool window under the id "Unit Tests", at the bottom anchor, for this
      // project.
      val toolWindow = ToolWindowManager.getInstance(project).registerToolWindow("Unit Tests", true, ToolWindowAnchor.BOTTOM, project, true, false)
      val tests = JLabel("tests")
      toolWindow.getContentManager().addContent(Content(tests, "Session #1"))

      // Only the TOOL_WINDOW key is answered. The expected id pairs the project's rd id with the
      // tool window's id.
      val id = ComponentIdProviders.createComponentId(DataContext { if (it == PlatformDataKeys.TOOL_WINDOW.name) toolWindow else null })
      assertEquals(ToolWindowComponentId(getRdProjectId(project), "Unit Tests"), id)
      // A context with no tool window gives no id.
      assertNull(ComponentIdProviders.createComponentId(DataContext { null }))

      // Before show, the id resolves to nothing.
      assertNull(ComponentIdProviders.tryGetComponent(id!!, session), "a hidden tool window's content is not reachable")
      toolWindow.show()
      // assertSame checks that the resolved component is the very label that was added, not a
      // copy.
      assertSame(tests, ComponentIdProviders.tryGetComponent(id, session))
      assertNull(ComponentIdProviders.tryGetComponent(ToolWindowComponentId(getRdProjectId(project), "Other"), session))
      // No open project has the id "closed", so a matching tool window name alone does not
      // resolve.
      assertNull(ComponentIdProviders.tryGetComponent(ToolWindowComponentId(RdProjectId("closed"), "Unit Tests"), session))
    }
  }
}
