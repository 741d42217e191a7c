package com.jetbrains.rider.settings.foldings.impl

import com.intellij.idea.HostConsole
import com.intellij.idea.HostLauncher
import com.jetbrains.rider.daemon.generated.ReSharperAttributesIds
import com.jetbrains.rider.settings.foldings.RiderCodeFoldingSettings
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.io.BufferedReader
import java.io.ByteArrayOutputStream
import java.io.PrintStream
import java.io.StringReader
import java.nio.file.Files
import java.nio.file.Path

class RiderDefaultCodeFoldingSettingsTest {
  @TempDir
  lateinit var sandbox: Path

  private fun launch(out: ByteArrayOutputStream): HostLauncher {
    System.setProperty("idea.config.path", sandbox.resolve("config").toString())
    System.setProperty("idea.system.path", sandbox.resolve("system").toString())
    HostConsole.output = PrintStream(out, true)
    // "update" starts no backend: the folding page needs none.
    return HostLauncher(PrintStream(out, true), unitTestMode = true).also { it.start(listOf("update")) }
  }

  @Test
  fun `the folding page edits the dotnet options, which are stored and read back`() {
    val out = ByteArrayOutputStream()
    val launcher = launch(out)
    // 1 #region blocks (on by default), 4 switch case sections, 5 including break (enabled by 4)
    HostConsole.input = BufferedReader(StringReader("5\n1\n4\n5\nok\n"))
    launcher.runCommand("settings editor.preferences.folding")

    val text = out.toString()
    assertTrue(text.contains(".NET languages"), text)
    assertTrue(text.contains("1) [x] #region blocks"), text)
    assertTrue(text.contains("Control 5 is disabled"), text)
    val settings = RiderDefaultCodeFoldingSettings.getInstance()
    assertFalse(settings.collapseRegions)
    // with "including break" on, only the whole-section flag is set
    assertTrue(settings.collapseCaseSections)
    assertFalse(settings.collapseCaseSectionBodies)
    val snapshot = RiderCodeFoldingSettings.getSnapshot()
    assertFalse(snapshot.isCollapsed(ReSharperAttributesIds.PREPROCESSOR_REGIONS_FOLDING))
    assertTrue(snapshot.isCollapsed(ReSharperAttributesIds.CASE_SECTION_FOLDING))
    assertTrue(snapshot.isCollapsed(ReSharperAttributesIds.IMPORTS_FOLDING))
    launcher.quit()

    val stored = Files.readString(sandbox.resolve("config/options/editor.codeinsight.xml"))
    assertTrue(stored.contains("<option name=\"collapseRegions\" value=\"false\" />"), stored)

    val again = launch(ByteArrayOutputStream())
    val loaded = again.application.getService(RiderDefaultCodeFoldingSettings::class.java)!!
    assertFalse(loaded.collapseRegions)
    assertTrue(loaded.collapseCaseSections)
    assertTrue(loaded.includeBreakCheckboxState)
    assertEquals(false, loaded.collapseComments)
    again.quit()
  }
}
