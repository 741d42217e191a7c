package com.jetbrains.rider.inspections.callHierarchy

import com.intellij.ide.hierarchy.HierarchyBrowserManager
import com.intellij.idea.HostLauncher
import com.jetbrains.resharper.model.awaitTrue
import com.jetbrains.rdclient.client.protocol
import com.jetbrains.rider.model.rdShellModel
import com.jetbrains.rider.protocol.ProtocolKeys
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.Timeout
import org.junit.jupiter.api.io.TempDir
import java.awt.Component
import java.awt.Container
import java.awt.EventQueue
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.PrintStream
import java.nio.file.Path
import javax.swing.JScrollPane
import javax.swing.JTree
import javax.swing.tree.TreeModel

/** From the program's start, its registry key on: Call Hierarchy at a method opens the backend's session as a tab whose tree shows the method's callers. */
class CallHierarchyFromStartTest {
  @TempDir
  lateinit var sandbox: Path

  private fun Component.all(): List<Component> = listOf(this) + ((this as? Container)?.components?.flatMap { it.all() } ?: emptyList())
  private fun TreeModel.dump(node: Any = root, depth: Int = 0): List<String> =
    listOf("  ".repeat(depth) + node) + (0 until getChildCount(node)).flatMap { dump(getChild(node, it), depth + 1) }

  @Test
  @Timeout(90)
  fun `the method at the caret is shown with its callers`() {
    System.setProperty("rd.enable.call.hierarchy", "true")
    System.setProperty("idea.home.path", Path.of("stubs/home").toAbsolutePath().toString())
    listOf("config", "system", "log").forEach { System.setProperty("idea.$it.path", sandbox.resolve(it).toString()) }
    val root = sandbox.resolve("sln").toFile()
    File(root, "Zoo.sln").apply { parentFile.mkdirs() }.writeText("""
      Project("{FAE04EC0-301F-11D3-BF4B-00C04F79EFBC}") = "App", "App\App.csproj", "{11111111-1111-1111-1111-111111111111}"
      EndProject
    """.trimIndent())
    File(root, "App/App.csproj").apply { parentFile.mkdirs() }.writeText("<Project />")
    File(root, "App/Keeper.cs").writeText("class Keeper {\n  void Feed() { Give(); }\n  void Give() { }\n  void Morning() { Feed(); Give(); }\n}\n")
    val launcher = HostLauncher(PrintStream(ByteArrayOutputStream(), true), unitTestMode = true).apply { start(emptyList()) }
    try {
      val host = launcher.application.getUserData(ProtocolKeys.protocolManagerKey)!!.protocolHosts.single()
      awaitTrue("the backend is up") { host.session.protocol.rdShellModel.initialized.valueOrNull == true }
      val project = launcher.openProject(root.toPath().resolve("Zoo.sln"))
      launcher.runCommand("open App/Keeper.cs:3:9")
      launcher.runCommand("action CallHierarchy")
      val contents = HierarchyBrowserManager.getInstance(project).contentManager
      awaitTrue("the session's tab") { contents.getContent(0) != null }
      assertEquals("Give()", contents.getContent(0)!!.displayName)
      lateinit var tree: JTree
      EventQueue.invokeAndWait { tree = contents.getContent(0)!!.component.all().filterIsInstance<JScrollPane>().single { it.isVisible }.viewport.view as JTree }
      awaitTrue("the types") { runCatching { tree.model.dump() }.getOrNull() == listOf("Give()", "  Feed()", "  Morning()") }
    }
    finally {
      System.clearProperty("rd.enable.call.hierarchy")
      launcher.quit()
    }
  }
}
