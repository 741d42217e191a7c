/*
 * Starts a headless host whose config, system and log folders sit in a temp folder, then builds
 * the editor Appearance page from its registered descriptor entry. It turns rendered doc comments
 * off and on and checks that the box for calculating them in normal editors becomes ticked. It
 * then checks that apply clears the modified state, stores the setting and fires the appearance
 * topic once.
 */
package com.jetbrains.rider.editors.inlineDoc.configurable

import com.intellij.application.options.editor.EditorOptionsListener
import com.intellij.idea.HostLauncher
import com.intellij.openapi.extensions.impl.ExtensionsAreaImpl
import com.intellij.openapi.options.ex.ConfigurableWrapper
import com.intellij.util.application
import com.jetbrains.rider.settings.RdClientDotnetBundle
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.awt.Component
import java.awt.Container
import java.io.ByteArrayOutputStream
import java.io.PrintStream
import java.nio.file.Path
import java.util.concurrent.atomic.AtomicInteger
import javax.swing.JCheckBox

class RiderEditorAppearanceConfigurableTest {
  @TempDir
  lateinit var sandbox: Path

  /**
   * Flattens a component tree depth-first, with the component itself first, so checkboxes nested
   * at any depth are found.
   */
  private fun Component.all(): List<Component> = listOf(this) + ((this as? Container)?.components?.flatMap { it.all() } ?: emptyList())

  @Test
  fun `turning rendered doc comments on from the page also calculates them in normal editors once applied`() {
    // The paths are set before the host starts, so its state goes into the temp folder.
    System.setProperty("idea.config.path", sandbox.resolve("config").toString())
    System.setProperty("idea.system.path", sandbox.resolve("system").toString())
    System.setProperty("idea.log.path", sandbox.resolve("log").toString())
    val launcher = HostLauncher(PrintStream(ByteArrayOutputStream(), true), unitTestMode = true).apply { start(listOf("update")) }
    val applied = AtomicInteger()
    // Each apply published on the appearance topic bumps this counter.
    application.messageBus.connect().subscribe(EditorOptionsListener.APPEARANCE_CONFIGURABLE_TOPIC, EditorOptionsListener { applied.incrementAndGet() })
    // the page as the descriptor registers it
    val entry = ExtensionsAreaImpl.of(launcher.application).entries("com.intellij.applicationConfigurable")
      .single { it.attributes["id"] == "editor.preferences.appearance" }
    val page = ConfigurableWrapper.fromDescriptor(entry.attributes, null, launcher.application)
    val boxes = page.createComponent()!!.all().filterIsInstance<JCheckBox>()
    val rendered = boxes.single { it.text == "checkbox.show.rendered.doc.comments" }
    val inEditors = boxes.single { it.text == RdClientDotnetBundle.message("checkbox.calculate.rendered.doc.comments.in.normal.editors") }
    // Fresh config: rendering is on, calculating in normal editors is off, and the page has
    // nothing to apply.
    assertTrue(rendered.isSelected)
    assertFalse(inEditors.isSelected)
    assertFalse(page.isModified)

    // the user turns rendering off and on again: the other box follows
    rendered.doClick()
    rendered.doClick()
    assertTrue(inEditors.isSelected)
    assertTrue(page.isModified)
    page.apply()
    assertFalse(page.isModified)
    assertTrue(RiderEditorSettingsExternalizable.getInstance().calculateRenderedDocCommentsInNormalEditors)
    // Exactly one appearance notification, from the single apply.
    assertEquals(1, applied.get())
    launcher.quit()
  }
}
