/*
 * Starts a unit-test host, connects the front side of a protocol pair to it, and sends dialog
 * requests from the pair's back side. Each request is answered by lines scripted into the host
 * console. start runs before each test. It points the config, system and log paths into the
 * temporary sandbox, sends console output into a buffer the tests search, and creates a solution
 * folder holding two empty files and one subfolder. ask sets the typed input before making the
 * blocking call. stop closes the pair after each test.
 */
package com.jetbrains.rider.dialog

import com.intellij.codeWithMe.ClientId
import com.intellij.idea.HostConsole
import com.intellij.idea.HostLauncher
import com.jetbrains.rd.framework.impl.RdCall
import com.jetbrains.rd.ide.model.RgbaColor
import com.jetbrains.rd.protocol.ProtocolExtListenerManager
import com.jetbrains.rdclient.client.createAppSession
import com.jetbrains.resharper.model.ProtocolPair
import com.jetbrains.rider.model.dialog.ChooseFileType
import com.jetbrains.rider.model.dialog.DialogModel
import com.jetbrains.rider.model.dialog.EditTextRequest
import com.jetbrains.rider.model.dialog.FileDialogParams
import com.jetbrains.rider.model.dialog.RdFileSystemPath
import com.jetbrains.rider.model.dialog.dialogModel
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeEach
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import org.junit.jupiter.api.io.TempDir
import java.io.BufferedReader
import java.io.ByteArrayOutputStream
import java.io.PrintStream
import java.io.StringReader
import java.nio.file.Files
import java.nio.file.Path

/** Dialogs the backend asks for, answered on the console of the program's start through the listener the descriptor registers. */
class BackendDialogsTest {
  @TempDir
  lateinit var sandbox: Path
  /**
   * Never reset within a test, so each contains check also sees the prompts printed earlier in
   * that test.
   */
  private val out = ByteArrayOutputStream()
  private lateinit var pair: ProtocolPair
  private lateinit var backend: DialogModel
  private lateinit var dir: Path

  @BeforeEach
  fun start() {
    System.setProperty("idea.config.path", sandbox.resolve("config").toString())
    System.setProperty("idea.system.path", sandbox.resolve("system").toString())
    System.setProperty("idea.log.path", sandbox.resolve("log").toString())
    // The console and the launcher print into the same buffer, so their messages interleave there.
    HostConsole.output = PrintStream(out, true)
    val launcher = HostLauncher(PrintStream(out, true), unitTestMode = true).apply { start(listOf("update")) }
    pair = ProtocolPair()
    // Kept in no field; it lives for the pair's lifetime, which stop ends by closing the pair.
    ProtocolExtListenerManager(pair.lifetime, createAppSession(ClientId("backend"), launcher.application, pair.front), pair.front, "test")
    // The dialog model as seen from the back side; its calls are answered by the front side.
    backend = pair.back.dialogModel
    // notes.txt and Program.cs differ only in extension, and src is the only folder, so filter and
    // kind checks each have exactly one accepted choice.
    dir = Files.createDirectories(sandbox.resolve("solution"))
    Files.writeString(dir.resolve("notes.txt"), "")
    Files.writeString(dir.resolve("Program.cs"), "")
    Files.createDirectories(dir.resolve("src"))
  }

  @AfterEach
  fun stop() = pair.close()

  /**
   * Replaces the input on every call, so lines left unread by an earlier call never reach a later
   * dialog.
   */
  private fun <TReq, TRes> ask(call: RdCall<TReq, TRes>, request: TReq, typed: String): TRes {
    HostConsole.input = BufferedReader(StringReader(typed))
    return call.sync(request)
  }

  /**
   * No types gives an empty filter list; the start folder is always the solution folder.
   */
  private fun params(vararg types: ChooseFileType, fileName: String? = null) =
    FileDialogParams("Pick", RdFileSystemPath(dir.toString()), fileName, types.toList())

  /**
   * Expected answers compare equal only if the host returns the same string that dir.resolve
   * gives.
   */
  private fun path(name: String) = RdFileSystemPath(dir.resolve(name).toString())

  @Test
  fun `file dialogs answer the typed paths their filters and kinds accept`() {
    // the C# filter turns the text file down, so the second typed line is taken
    assertEquals(path("Program.cs"), ask(backend.browseForOpenFile, params(ChooseFileType("C# files", listOf("cs"))), "notes.txt\nProgram.cs\n"))
    assertTrue(out.toString().contains("Can't choose notes.txt"), out.toString())
    // A file typed into a folder dialog is refused, so the folder on the next line is the answer.
    assertEquals(path("src"), ask(backend.browseForOpenFolder, params(), "Program.cs\nsrc\n"))
    assertEquals(path("notes.txt"), ask(backend.browseForOpenFolderOrFile, params(), "notes.txt\n"))
    // Several files go on one line, separated by semicolons, and come back in typed order.
    assertEquals(listOf(path("notes.txt"), path("Program.cs")), ask(backend.browseForOpenMultipleFiles, params(), "notes.txt;Program.cs\n"))
    // An empty line cancels, which answers null.
    assertNull(ask(backend.browseForOpenFile, params(), "\n"))
    // more than one filter is refused
    assertThrows<Throwable> { ask(backend.browseForOpenFile, params(ChooseFileType("a", listOf("a")), ChooseFileType("b", listOf("b"))), "x\n") }
  }

  @Test
  fun `the save dialog answers the typed file, or null when cancelled`() {
    // The typed name overrides the suggested fileName and need not exist yet.
    assertEquals(path("Output.cs"), ask(backend.browseForSaveFile, params(ChooseFileType("C# files", listOf("cs")), fileName = "Program.cs"), "Output.cs\n"))
    // The prompt shows the suggested name, the folder, and the filter's extensions in brackets.
    assertTrue(out.toString().contains("save as Program.cs in $dir [cs]"), out.toString())
    assertNull(ask(backend.browseForSaveFile, params(), "\n"))
  }

  @Test
  fun `the edit text dialog answers the edited text on OK and null on cancel`() {
    val request = EditTextRequest("Rename", "New name:", "OldName")
    // The same edit line followed by cancel instead of ok yields null, as checked below.
    assertEquals("NewName", ask(backend.editText, request, "1 NewName\nok\n"))
    // The prompt shows the label and quotes the initial text.
    assertTrue(out.toString().contains("New name:") && out.toString().contains("\"OldName\""), out.toString())
    assertNull(ask(backend.editText, request, "1 Other\ncancel\n"))
  }

  @Test
  fun `the colour picker needs a parent window, which the headless host lacks`() {
    // The call fails before the typed colour is read; the fault comes back out of sync as a thrown
    // Throwable.
    val fault = assertThrows<Throwable> { ask(backend.showColorPickerDialog, RgbaColor(1, 2, 3, 255), "#102030\n") }
    assertTrue(fault.message.orEmpty().contains("Can't find parent window"), fault.toString())
  }
}
