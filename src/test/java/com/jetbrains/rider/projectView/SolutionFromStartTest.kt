/*
 * Starts the whole program on solutions written into the sandbox and checks the project model
 * through the host's model command. Each test matches the command's printed tree line by line,
 * with indentation showing depth. start sends dialogs to the console and all output to one buffer;
 * quit undoes both after every test and also restores HostConsole input, which some tests replace.
 * Most tests call makeShop, wait on model until the tree has settled, then act through launcher
 * commands or direct file changes and wait again.
 */
package com.jetbrains.rider.projectView

import com.intellij.idea.HostConsole
import com.intellij.idea.HostLauncher
import com.intellij.openapi.project.Project
import com.jetbrains.resharper.model.awaitTrue
import com.jetbrains.rider.startOnSolution
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.Timeout
import org.junit.jupiter.api.io.TempDir
import java.io.BufferedReader
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.PrintStream
import java.io.StringReader
import java.nio.file.Path

/**
 * The program started on solutions made here, with the backend stand-in reading them: Shop.sln has a solution folder
 * Libraries nesting Core and a missing project, Web beside them; WebOnly.slnf keeps Web and the missing one.
 */
@Timeout(120)
class SolutionFromStartTest {
  @TempDir
  lateinit var sandbox: Path
  /**
   * One buffer holds launcher and console output; model and the assertions read slices of it by
   * offset.
   */
  private val out = ByteArrayOutputStream()
  private var launcher: HostLauncher? = null
  /**
   * A getter, so the sandbox is read only after JUnit has injected it.
   */
  private val shop get() = sandbox.resolve("Shop").toFile()

  /**
   * Creates missing parent folders and overwrites any file already there.
   */
  private fun write(path: String, text: String) = File(shop, path).apply { parentFile.mkdirs() }.writeText(text)

  private fun makeShop() {
    // NestedProjects maps a child's GUID to its parent's, putting Core and Missing under
    // Libraries; Web isn't listed there and stays at the top.
    write("Shop.sln", """
      Project("{FAE04EC0-301F-11D3-BF4B-00C04F79EFBC}") = "Core", "src\Core\Core.csproj", "{11111111-1111-1111-1111-111111111111}"
      EndProject
      Project("{FAE04EC0-301F-11D3-BF4B-00C04F79EFBC}") = "Web", "src\Web\Web.csproj", "{22222222-2222-2222-2222-222222222222}"
      EndProject
      Project("{FAE04EC0-301F-11D3-BF4B-00C04F79EFBC}") = "Missing", "src\Missing\Missing.csproj", "{33333333-3333-3333-3333-333333333333}"
      EndProject
      Project("{2150E333-8FDC-42A3-9474-1A3956D46DE8}") = "Libraries", "Libraries", "{44444444-4444-4444-4444-444444444444}"
      EndProject
      Global
      	GlobalSection(NestedProjects) = preSolution
      		{11111111-1111-1111-1111-111111111111} = {44444444-4444-4444-4444-444444444444}
      		{33333333-3333-3333-3333-333333333333} = {44444444-4444-4444-4444-444444444444}
      	EndGlobalSection
      EndGlobal
    """.trimIndent())
    // One project path uses escaped backslashes and the other forward slashes, so both separators
    // are matched against the solution's entries; Core is left out.
    write("WebOnly.slnf", """{ "solution": { "path": "Shop.sln", "projects": [ "src\\Web\\Web.csproj", "src/Missing/Missing.csproj" ] } }""")
    write("src/Core/Core.csproj", "<Project />")
    write("src/Core/Order.cs", "public class Order {}\n")
    write("src/Core/Customer.cs", "public class Customer {}\n")
    write("src/Web/Web.csproj", "<Project />")
    write("src/Web/Startup.cs", "public class Startup {}\n")
    // A file with no declaration, later the source of the copy.
    write("src/Web/Constants.cs", "// nothing declared yet\n")
  }

  private fun start(path: Path, unitTestMode: Boolean = true): Project {
    // the console is the UI: dialogs are answered there
    System.setProperty("idea.console.ui", "true")
    HostConsole.output = PrintStream(out, true)
    // Only the tests that need the file watcher pass unitTestMode as false.
    val (started, project) = startOnSolution(sandbox, path, PrintStream(out, true), unitTestMode)
    launcher = started
    return project
  }

  @AfterEach
  fun quit() {
    launcher?.quit()
    System.clearProperty("idea.console.ui")
    HostConsole.output = System.out
    // Some tests give scripted answers on input, so it is set back to standard input for the next
    // test.
    HostConsole.input = BufferedReader(java.io.InputStreamReader(System.`in`))
  }

  /** What the `model` command prints once [expected] is among its lines and [absent] is not. */
  private fun model(vararg expected: String, absent: List<String> = emptyList()): String {
    var printed = ""
    awaitTrue("the project model shows ${expected.toList()} without $absent") {
      // Only output printed after this point is examined, so an earlier print of the model can't
      // satisfy the check.
      val from = out.size()
      // The command is rerun on each poll, because the model may still be changing.
      launcher!!.runCommand("model")
      printed = out.toString().substring(from)
      // Lines are compared whole, so indentation must match too: "    Core (project, ready)"
      // doesn't match "  Core (project, ready)".
      expected.all { it in printed.lines() } && absent.none { it in printed.lines() }
    }
    return printed
  }

  @Test
  fun `a solution's folders, its missing project and the projects a filter leaves out come from its files into the project model`() {
    makeShop()
    start(shop.toPath().resolve("WebOnly.slnf"))
    // Of the 3 projects, Missing is listed by the filter but fails, since its file was never
    // written, and Core is filtered out. Both print as unloaded projects, yet the unloaded count
    // stays 0.
    model(
      "WebOnly (solution, 3 projects, 1 failed, 0 unloaded, 1 filtered, in sync)",
      "  Libraries (solution folder, 2 projects)",
      "    Core (unloaded project, Filtered: Left out by the solution filter)",
      "    Missing (unloaded project, LoadFailed: The project file ${File(shop, "src/Missing/Missing.csproj").path} does not exist)",
      "  Web (project, ready)",
      "    Startup.cs")
  }

  @Test
  fun `a solution file that is not there opens empty, its failure told, and the start goes on`() {
    // No file is written for Nowhere.sln.
    val project = start(sandbox.resolve("Nowhere.sln"))
    // The solution takes its name from the file name without its extension: Nowhere.sln gives
    // Nowhere.
    model("Nowhere (solution, 0 projects, 0 failed, 0 unloaded, 0 filtered, in sync)")
    assertTrue(out.toString().contains("Solution load failed"), out.toString())
    // the backend's modal progress of the load runs and ends too: the start went on past it
    assertTrue(out.toString().contains("[Modal progress] Loading solution Nowhere.sln"), out.toString())
    // The project is open even though the load failed.
    assertTrue(project.isOpen)
  }

  @Test
  fun `a folder without a solution file opens as the solution of the project files under it`() {
    makeShop()
    // With Shop.sln gone, only the project files on disk can be found: Core and Web, but not
    // Missing.
    File(shop, "Shop.sln").delete()
    start(shop.toPath())
    // Without a solution file there is no solution folder, so both projects sit at the top, two
    // spaces in.
    model("Shop (solution, 2 projects, 0 failed, 0 unloaded, 0 filtered, in sync)", "  Core (project, ready)", "  Web (project, ready)")
  }

  @Test
  fun `files the user deletes and renames leave the project model or change their name there, and no path or a file that is there is refused`() {
    makeShop()
    start(shop.toPath().resolve("Shop.sln"))
    // Four spaces: Core under Libraries.
    model("    Core (project, ready)")
    val commands = launcher!!
    // Paths are relative to the solution's folder, and rename takes only the new file name.
    commands.runCommand("file rename src/Core/Order.cs Purchase.cs")
    commands.runCommand("file delete src/Core/Customer.cs")
    // Six spaces: files inside Core.
    model("      Purchase.cs", absent = listOf("      Order.cs", "      Customer.cs"))

    // The offset is taken so that only the two refusal lines below are compared.
    val from = out.size()
    // Delete with no path, and new on a folder that exists, must each print one refusal.
    commands.runCommand("file delete")
    commands.runCommand("file new src/Core")
    assertEquals(listOf("Cannot delete: no path given", "Cannot new ${File(shop, "src/Core").path}: ${File(shop, "src/Core").path} already exists"),
                 out.toString().substring(from).lines().filter { it.isNotEmpty() })
    assertTrue(File(shop, "src/Web/Startup.cs").isFile)
  }

  @Test
  fun `the backend's safe delete, move and copy of a file are carried out by the front end's file system and shown in the model`() {
    makeShop()
    start(shop.toPath().resolve("Shop.sln"))
    model("  Web (project, ready)")
    val commands = launcher!!
    // the folder to move to typed into the move's text dialog, then the copy's name into the copy's
    HostConsole.input = BufferedReader(StringReader("1 Config\nok\n1 MoreConstants.cs\nok\n"))
    commands.runCommand("open src/Web/Startup.cs")
    commands.runCommand("action Move")
    // Each action completes asynchronously, so the test waits for the disk to change before
    // starting the next.
    awaitTrue("Startup.cs moved") { File(shop, "src/Web/Config/Startup.cs").isFile }
    commands.runCommand("open src/Web/Constants.cs")
    commands.runCommand("action CopyElement")
    awaitTrue("Constants.cs copied") { File(shop, "src/Web/MoreConstants.cs").isFile }
    commands.runCommand("open src/Core/Customer.cs")
    commands.runCommand("action SafeDelete")
    awaitTrue("Customer.cs deleted") { !File(shop, "src/Core/Customer.cs").exists() }
    // Config is a folder under Web, four spaces in, with Startup.cs under it; Constants.cs stays
    // beside its new copy.
    model("    Config (folder)", "      Startup.cs", "    Constants.cs", "    MoreConstants.cs", absent = listOf("      Customer.cs"))
  }

  @Test
  fun `files made, deleted and renamed outside the program join, leave or change in the project model`() {
    makeShop()
    // as for a user, the host's file watcher refreshes the files from disk
    start(shop.toPath().resolve("Shop.sln"), unitTestMode = false)
    model("    Core (project, ready)")
    // at once, before the watcher's first refresh of the roots the backend asked for: the files are compared with the project's open
    write("src/Core/Deep/Invoice.cs", "public class Invoice {}\n")
    // Build output under obj must stay out of the model, while the new Deep folder and its file
    // join it.
    write("src/Core/obj/Generated.cs", "// build output\n")
    File(shop, "src/Core/Customer.cs").delete()
    // The absence of Customer.cs shows that the deletion on disk reached the model.
    model("      Deep (folder)", "        Invoice.cs", absent = listOf("      Customer.cs", "      obj (folder)", "        Generated.cs"))
    // A rename on disk must show the new name and drop the old one.
    File(shop, "src/Web/Startup.cs").renameTo(File(shop, "src/Web/Program.cs"))
    model("    Program.cs", absent = listOf("    Startup.cs"))
  }

  @Test
  fun `files made and deleted outside just after the open, in a project outside the solution's folder and under a filter's solution, join or leave the model`() {
    // a filter in a subfolder of its solution, which names a project outside its own folder
    write("Orchard/Orchard.sln", "Project(\"{FAE04EC0-301F-11D3-BF4B-00C04F79EFBC}\") = \"Apple\", \"Apple\\Apple.csproj\", \"{11111111-1111-1111-1111-111111111111}\"\nEndProject\n" +
                                 "Project(\"{FAE04EC0-301F-11D3-BF4B-00C04F79EFBC}\") = \"Shared\", \"..\\Shared\\Shared.csproj\", \"{22222222-2222-2222-2222-222222222222}\"\nEndProject\n")
    // The filter finds its solution one folder up; project paths are relative to the solution's
    // folder, so Shared lies beside Orchard, outside it.
    write("Orchard/Filters/All.slnf", """{ "solution": { "path": "..\\Orchard.sln", "projects": [ "Apple\\Apple.csproj", "..\\Shared\\Shared.csproj" ] } }""")
    listOf("Orchard/Apple/Apple.csproj", "Shared/Shared.csproj").forEach { write(it, "<Project />") }
    write("Shared/Basket.cs", "public class Basket {}\n")
    // shop is only the root folder here; makeShop isn't called, and Orchard and Shared both lie
    // under it.
    start(shop.toPath().resolve("Orchard/Filters/All.slnf"), unitTestMode = false)
    // Shared is two spaces in, because this solution has no solution folders.
    model("  Shared (project, ready)", "    Basket.cs")
    // at once, before the watcher's first refresh
    write("Shared/Crate.cs", "public class Crate {}\n")
    write("Orchard/Apple/Seed.cs", "public class Seed {}\n")
    File(shop, "Shared/Basket.cs").delete()
    // Crate.cs in Shared and Seed.cs in Apple are both four spaces in, and Basket.cs is gone.
    model("    Crate.cs", "    Seed.cs", absent = listOf("    Basket.cs"))
  }

  @Test
  fun `loading the solution runs as the backend's modal progress, each project's loading and the fraction done shown`() {
    makeShop()
    start(shop.toPath().resolve("Shop.sln"))
    model("  Web (project, ready)")
    // Projects load Web then Core, each followed by the fraction done: 1 of 2 gives 50% and 2 of 2
    // gives 100%; Missing, which has no file, is not among the steps.
    assertTrue(out.toString().contains("[Modal progress] Loading solution Shop.sln\n"), out.toString())
    assertTrue(out.toString().contains("[Modal progress] Loading solution Shop.sln: Loading project Web\n[Modal progress] Loading solution Shop.sln: 50%\n" +
                                       "[Modal progress] Loading solution Shop.sln: Loading project Core\n[Modal progress] Loading solution Shop.sln: 100%\n"), out.toString())
  }
}
