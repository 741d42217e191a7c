/*
 * Sets the title's parts three times, to three parts, then one, then none, and reads the labels
 * back from its view component each time to check their texts, fonts and count.
 */
package com.jetbrains.rider.ui.components

import com.intellij.util.ui.JBUI
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import java.awt.Font
import javax.swing.JLabel

/** A nested title shows its parts in bold with a separator only between two parts, rebuilt on each change. */
class NestTitleTest {
  @Test
  fun `parts are separated once between each two and replaced on reassignment`() {
    val title = NestTitle()
    title.labels = arrayOf("Editor", "Code Style", "C#")
    val labels = title.view.components.map { it as JLabel }
    assertEquals(listOf("Editor", "›", "Code Style", "›", "C#"), labels.map { it.text })
    // Parts sit at even indexes and separators at odd ones, so three parts give five labels, with
    // separators at indexes 1 and 3.
    assertEquals(listOf(true, true, true), labels.filterIndexed { i, _ -> i % 2 == 0 }.map { it.font.style and Font.BOLD != 0 })
    // Separators are compared with the platform's plain label font itself, not just checked for a
    // missing bold style.
    assertEquals(listOf(JBUI.Fonts.label(), JBUI.Fonts.label()), labels.filterIndexed { i, _ -> i % 2 == 1 }.map { it.font })

    title.labels = arrayOf("Naming")
    assertEquals(listOf("Naming"), title.view.components.map { (it as JLabel).text })
    title.labels = emptyArray()
    assertEquals(0, title.view.componentCount)
  }
}
