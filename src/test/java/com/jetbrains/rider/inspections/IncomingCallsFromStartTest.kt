package com.jetbrains.rider.inspections

import com.intellij.idea.HostLauncher
import com.intellij.openapi.wm.ToolWindowManager
import com.jetbrains.resharper.model.awaitTrue
import com.jetbrains.rdclient.client.protocol
import com.jetbrains.rider.model.inspections.RdTrackingTreeNode
import com.jetbrains.rider.model.rdShellModel
import com.jetbrains.rider.protocol.ProtocolKeys
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.Timeout
import org.junit.jupiter.api.io.TempDir
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.PrintStream
import java.nio.file.Path

/** From the program's start: the backend's incoming calls of the method at the caret open as a tracking tree in the Find tool window. */
class IncomingCallsFromStartTest {
  @TempDir
  lateinit var sandbox: Path

  private fun RdTrackingTreeNode.dump(depth: Int = 0): List<String> =
    children.valueOrNull.orEmpty().flatMap { listOf("  ".repeat(depth) + it.text.valueOrNull!!.parts.single().text) + it.dump(depth + 1) }

  @Test
  @Timeout(90)
  fun `the method at the caret is the tree's top, its callers under it`() {
    System.setProperty("idea.console.ui", "true")
    System.setProperty("idea.home.path", Path.of("stubs/home").toAbsolutePath().toString())
    listOf("config", "system", "log").forEach { System.setProperty("idea.$it.path", sandbox.resolve(it).toString()) }
    val root = sandbox.resolve("sln").toFile()
    File(root, "Zoo.sln").apply { parentFile.mkdirs() }.writeText("""
      Project("{FAE04EC0-301F-11D3-BF4B-00C04F79EFBC}") = "App", "App\App.csproj", "{11111111-1111-1111-1111-111111111111}"
      EndProject
    """.trimIndent())
    File(root, "App/App.csproj").apply { parentFile.mkdirs() }.writeText("<Project />")
    File(root, "App/Keeper.cs").writeText("class Keeper {\n  void Feed() { Give(); }\n  void Give() { }\n  void Morning() { Feed(); }\n}\n")
    val launcher = HostLauncher(PrintStream(ByteArrayOutputStream(), true), unitTestMode = true).apply { start(emptyList()) }
    try {
      val host = launcher.application.getUserData(ProtocolKeys.protocolManagerKey)!!.protocolHosts.single()
      awaitTrue("the backend is up") { host.session.protocol.rdShellModel.initialized.valueOrNull == true }
      val project = launcher.openProject(root.toPath().resolve("Zoo.sln"))
      launcher.runCommand("open App/Keeper.cs:3:9")
      launcher.runCommand("action InspectIncomingCalls")
      awaitTrue("the tab") { ToolWindowManager.getInstance(project).getToolWindow("Find")?.contentManager?.getContent(0) != null }
      val content = ToolWindowManager.getInstance(project).getToolWindow("Find")!!.contentManager.getContent(0)!!
      assertEquals("Incoming calls of Give()", content.displayName)
      assertEquals(listOf("Give()", "  Feed()", "    Morning()"), (content.component as RiderTrackingTreePanel).model.treeRoot.valueOrNull!!.dump())
    }
    finally {
      System.clearProperty("idea.console.ui")
      launcher.quit()
    }
  }
}
