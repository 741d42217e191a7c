/*
 * Renders one cell with a renderer made without a printer and one with a lambda printer, and reads
 * the text off the JLabel each one returns.
 */
package com.jetbrains.rider.ui.components

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import javax.swing.JLabel
import javax.swing.JList

class SimpleListRendererTest {
  @Test
  fun `the default printer shows a value as its text, a given printer as it says`() {
    val list = JList<Any>()
    assertEquals("net8.0", (SimpleListRenderer<Any>().getListCellRendererComponent(list, "net8.0", 0, false, false) as JLabel).text)
    assertEquals("#42", (SimpleListRenderer<Int> { "#$it" }.getListCellRendererComponent(list, 42, 0, false, false) as JLabel).text)
  }
}
