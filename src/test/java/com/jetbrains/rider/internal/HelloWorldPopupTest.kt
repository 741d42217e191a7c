/*
 * Opens the sample popup through the action manager for a project built by hand. It then drives
 * the popup with PopupConsole text commands, reading what it renders from HostConsole output.
 * Console input is filled in before the host starts, because the chosen item's message reads its
 * answer from there. The test types "ban" to filter the popup, expands item 1 and chooses item 2
 * of the submenu. It then waits until no popup is current and the "[Test]" message appears.
 */
package com.jetbrains.rider.internal

import com.intellij.idea.HostConsole
import com.intellij.idea.HostLauncher
import com.intellij.openapi.actionSystem.ActionManager
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.CommonDataKeys
import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.project.ProjectManager
import com.intellij.openapi.project.impl.ProjectImpl
import com.intellij.openapi.project.impl.ProjectManagerImpl
import com.intellij.openapi.util.Disposer
import com.intellij.ui.popup.PopupConsole
import com.jetbrains.resharper.model.awaitTrue
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.awt.EventQueue
import java.io.ByteArrayOutputStream
import java.io.PrintStream
import java.nio.file.Files
import java.nio.file.Path

/** The sample popup of the nova popup stack: shown, filtered by typing, a submenu opened and its item chosen. */
class HelloWorldPopupTest {
  @TempDir
  lateinit var sandbox: Path

  @Test
  fun `typing filters the popup and choosing an item of a submenu runs it`() {
    System.setProperty("idea.config.path", sandbox.resolve("config").toString())
    System.setProperty("idea.system.path", sandbox.resolve("system").toString())
    System.setProperty("idea.log.path", sandbox.resolve("log").toString())
    // An empty .sln file, enough to give the project a path.
    val solution = Files.writeString(Files.createDirectories(sandbox.resolve("Sln")).resolve("Sln.sln"), "")
    val console = ByteArrayOutputStream()
    HostConsole.output = PrintStream(console, true)
    // the info message the chosen item shows reads its answer from the console
    HostConsole.input = "1\n".byteInputStream().bufferedReader()
    val launcher = HostLauncher(PrintStream(ByteArrayOutputStream(), true), unitTestMode = true).apply { start(listOf("update")) }
    // The project is registered for disposal with the application, given the descriptor's project
    // parts, marked opened and added to the project manager.
    val project = ProjectImpl(solution).also {
      Disposer.register(launcher.application, it)
      launcher.descriptor.registerProjectParts(it)
      it.opened = true
      (ProjectManager.getInstance() as ProjectManagerImpl).add(it)
    }
    val action = ActionManager.getInstance().getAction("ShowHelloWorldPopupAction")!!
    // Only the project key is answered; every other data key gives null.
    val context = DataContext { if (it == CommonDataKeys.PROJECT.name) project else null }
    // The action is performed and awaited on the event thread.
    EventQueue.invokeAndWait { action.actionPerformed(AnActionEvent.createFromDataContext("test", action.templatePresentation.clone(), context)) }
    // The popup is taken to be shown once its fourth item, toggle, has been printed.
    awaitTrue("the popup with its four items") { console.toString().contains("4. toggle") }

    // Each command runs on the event thread and prints to the same console.
    fun popup(command: String) = EventQueue.invokeAndWait { PopupConsole.command(command, HostConsole.output) }
    popup("type ban")
    // Counts item lines, a space or '>' then "n. ", after the last line starting with "[", so only
    // the latest rendering counts; exactly one left means the filter worked.
    awaitTrue("only banana left") { console.toString().lines().takeLastWhile { !it.startsWith("[") }.count { it.matches(Regex("[ >] \\d\\. .*")) } == 1 }
    // The last rendered item 1 must be banana.
    assertEquals(true, console.toString().lines().last { it.matches(Regex("[ >] 1\\. .*")) }.contains("banana"))

    popup("expand 1")
    // The submenu is shown once its second item has been printed.
    awaitTrue("the submenu of banana") { console.toString().contains("2. Dislike 2.  banana") }
    popup("choose 2")
    // the chosen item closes the popup and its parent, then tells what was chosen
    awaitTrue("the chosen item's message") { PopupConsole.getCurrent() == null && console.toString().contains("[Test]") }
    // Only the text after the last "[Test]" is checked, so earlier output cannot satisfy it.
    assertEquals(true, console.toString().substringAfterLast("[Test]").contains("Dislike 2.  banana"))
  }
}
