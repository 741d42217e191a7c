/*
 * One test starts the host application twice in the same sandbox to check the Rider completion
 * options page from end to end. The first start finds the page through its applicationConfigurable
 * registration, changes the combo box and the Enter check box, applies them and quits. Quitting
 * writes editor.codeinsight.xml under the config path. The second start must read the same values
 * back. The path properties are set before the first start so that both starts share one config
 * directory.
 */
package com.jetbrains.rider.completion

import com.intellij.idea.HostLauncher
import com.intellij.openapi.extensions.impl.ExtensionsAreaImpl
import com.intellij.openapi.options.ex.ConfigurableWrapper
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.awt.Component
import java.awt.Container
import java.io.ByteArrayOutputStream
import java.io.PrintStream
import java.nio.file.Files
import java.nio.file.Path
import javax.swing.JCheckBox
import javax.swing.JComboBox

class RiderCodeCompletionExtraOptionsTest {
  @TempDir
  lateinit var sandbox: Path

  /**
   * Output goes to a buffer that is never read, and "update" is passed as the launch argument
   * list.
   */
  private fun start() = HostLauncher(PrintStream(ByteArrayOutputStream(), true), unitTestMode = true).apply { start(listOf("update")) }

  /**
   * Walks the component tree depth first, starting with the component itself, so that controls
   * nested in panels are found too.
   */
  private fun Component.all(): List<Component> = listOf(this) + ((this as? Container)?.components?.flatMap { it.all() } ?: emptyList())

  @Test
  fun `the options page applies its controls to the settings, which are saved to editor codeinsight xml and read back`() {
    System.setProperty("idea.config.path", sandbox.resolve("config").toString())
    System.setProperty("idea.system.path", sandbox.resolve("system").toString())
    System.setProperty("idea.log.path", sandbox.resolve("log").toString())
    val first = start()
    // the page as the descriptor registers it
    val entry = ExtensionsAreaImpl.of(first.application).entries("com.intellij.applicationConfigurable")
      .single { it.attributes["id"] == "editor.codeCompletion.riderOptions" }
    val page = ConfigurableWrapper.fromDescriptor(entry.attributes, null, first.application)
    val controls = page.createComponent()!!.all()
    // single requires exactly one combo box on the page, and exactly one check box with this
    // label.
    val combo = controls.filterIsInstance<JComboBox<*>>().single()
    val enter = controls.filterIsInstance<JCheckBox>().single { it.text == RiderCodeCompletionExtraOptionsBase.insertItemsIfPopupNotFocusedText }
    // These are the defaults before any change: parentheses on both sides, and Enter completing.
    assertEquals(ParenthesesInsertType.Both, combo.selectedItem)
    assertTrue(enter.isSelected)
    assertFalse(page.isModified)

    combo.selectedItem = ParenthesesInsertType.Left
    enter.isSelected = false
    // isModified compares the controls with the settings: true after the edits, and false again
    // once apply has written them.
    assertTrue(page.isModified)
    page.apply()
    assertFalse(page.isModified)
    assertEquals(ParenthesesInsertType.Left, RiderCodeCompletionExtraSettings.instance.parenthesesInsertType)
    assertFalse(RiderCodeCompletionExtraSettings.instance.alwaysCompleteWithEnter)
    // The settings file is read only after quitting, once the first application has stored its
    // state.
    first.quit()
    val stored = Files.readString(sandbox.resolve("config/options/editor.codeinsight.xml"))
    assertTrue(stored.contains("RiderCodeCompletionExtraSettings") && stored.contains("Left"), stored)
    // read back at the next start
    val second = start()
    // Read after the second start, these values can only come from what the first run stored.
    assertEquals(ParenthesesInsertType.Left, RiderCodeCompletionExtraSettings.instance.parenthesesInsertType)
    assertFalse(RiderCodeCompletionExtraSettings.instance.alwaysCompleteWithEnter)
    second.quit()
  }
}
