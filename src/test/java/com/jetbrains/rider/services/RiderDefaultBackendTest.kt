/*
 * Starts the host in unit-test mode with its config, system and log paths under a temp dir. It
 * waits for the backend's shell model to report initialized, then opens a solution and takes that
 * project's IdeBackend as a RiderDefaultBackend. One test checks that the project's client session
 * shares the backend's solution model and protocol. The other passes completion display names of
 * several shapes through renderCompletionItemDisplayName and checks the item text, tail text, bold
 * and strikeout. The launcher is built fresh before each test and quit after it.
 */
package com.jetbrains.rider.services

import com.intellij.codeInsight.lookup.LookupElementPresentation
import com.intellij.idea.HostLauncher
import com.jetbrains.rd.ide.model.CompletionPresentationModel
import com.jetbrains.rd.ide.model.CompletionPresentationPart
import com.jetbrains.rd.ide.model.EffectStyle
import com.jetbrains.rd.ide.model.FontStyle
import com.jetbrains.rdclient.client.getFrontendProjectSession
import com.jetbrains.rdclient.client.protocol
import com.jetbrains.rdclient.client.protocolModel
import com.jetbrains.rdclient.services.IdeBackend
import com.jetbrains.rider.model.rdShellModel
import com.jetbrains.rider.protocol.ProtocolKeys
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertSame
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeEach
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.io.ByteArrayOutputStream
import java.io.PrintStream
import java.nio.file.Files
import java.nio.file.Path

/** The program started with the backend stand-in and a solution opened, as the README's start command does. */
class RiderDefaultBackendTest {
  @TempDir
  lateinit var sandbox: Path

  private val out = ByteArrayOutputStream()
  private lateinit var launcher: HostLauncher
  private lateinit var backend: RiderDefaultBackend

  @BeforeEach
  fun start() {
    // Path.of resolves the relative stub home against the working directory, so the tests depend
    // on where they are run from.
    System.setProperty("idea.home.path", Path.of("stubs/home").toAbsolutePath().toString())
    System.setProperty("idea.config.path", sandbox.resolve("config").toString())
    System.setProperty("idea.system.path", sandbox.resolve("system").toString())
    System.setProperty("idea.log.path", sandbox.resolve("log").toString())
    launcher = HostLauncher(PrintStream(out, true), unitTestMode = true)
    launcher.start(emptyList())
    // single() fails unless start created exactly one protocol host.
    val host = launcher.application.getUserData(ProtocolKeys.protocolManagerKey)!!.protocolHosts.single()
    val deadline = System.currentTimeMillis() + 30_000
    // Polls every 50 ms for up to 30 s. valueOrNull stays null until the backend sets the
    // property, so the loop waits through both "unset" and "false". The check message carries the
    // captured output.
    while (host.session.protocol.rdShellModel.initialized.valueOrNull != true) {
      check(System.currentTimeMillis() < deadline) { "the backend did not come up; output: $out" }
      Thread.sleep(50)
    }
    val solution = Files.createDirectories(sandbox.resolve("App")).resolve("App.sln")
    Files.writeString(solution, "Microsoft Visual Studio Solution File, Format Version 12.00\n")
    // The cast fails the setup if the project's backend is any other IdeBackend type.
    backend = IdeBackend.getInstance(launcher.openProject(solution)) as RiderDefaultBackend
  }

  @AfterEach
  fun quit() = launcher.quit()

  @Test
  fun `the project's client session registers at start with the solution and protocol of the project's backend`() {
    val session = backend.project.getFrontendProjectSession()
    assertSame(backend.solution, session.protocolModel)
    assertSame(backend.protocol, session.appSession.protocol)
    assertEquals("R#", backend.kind)
    // the delegated actions are taken over when the backend is made
    assertTrue(backend.overriddenActionIds.containsAll(listOf("RearrangeCode", "ShowSettingsAndFindUsages")))
    // The captured output doubles as the failure message, so a missing-session report is visible.
    assertFalse(out.toString().contains("No front-end session"), out.toString())
  }

  @Test
  fun `a display name with a bold part is joined into the item text, a plain one puts its later parts in the tail`() {
    // A local helper whose parts default to a regular font with no effect.
    fun part(text: String, font: FontStyle = FontStyle.Regular, effect: EffectStyle = EffectStyle.None) = CompletionPresentationPart(text, font, effect)

    val bold = LookupElementPresentation()
    backend.renderCompletionItemDisplayName(CompletionPresentationModel(listOf(part("Get"), part("Value", FontStyle.Bold), part("()"))), bold)
    // the last part decides the flags
    assertEquals("GetValue()", bold.itemText)
    assertFalse(bold.isItemTextBold)
    // With a bold part present, all three parts are joined into the item text and no tail is left.
    assertEquals(null, bold.tailText)

    val plain = LookupElementPresentation()
    backend.renderCompletionItemDisplayName(CompletionPresentationModel(listOf(part("Obsolete", effect = EffectStyle.StrikeOut), part("(int x)"))), plain)
    // a struck-out first part keeps the item struck out even though the later part clears the flag
    assertEquals("Obsolete(int x)", plain.itemText)
    assertTrue(plain.isStrikeout)

    val single = LookupElementPresentation()
    // A single bold part is also the last part, so the item text stays bold.
    backend.renderCompletionItemDisplayName(CompletionPresentationModel(listOf(part("Main", FontStyle.Bold))), single)
    assertEquals("Main", single.itemText)
    assertTrue(single.isItemTextBold)

    val tail = LookupElementPresentation()
    // Two plain parts with no effect: the first becomes the item text and the second becomes the
    // tail.
    backend.renderCompletionItemDisplayName(CompletionPresentationModel(listOf(part("Run"), part("(string s)"))), tail)
    assertEquals("Run", tail.itemText)
    assertEquals("(string s)", tail.tailText)
  }
}
