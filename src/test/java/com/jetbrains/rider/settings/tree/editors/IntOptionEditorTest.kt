/*
 * Resets the editor from a numeric option bounded 1 to 16 and checks that the value shows as text.
 * It also checks that presentableValue parses whatever is typed and clamps it into those bounds.
 */
package com.jetbrains.rider.settings.tree.editors

import com.jetbrains.rd.ide.model.CodeStyleNumericOption
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

/** A numeric code-style option is edited as text and read back within the option's bounds. */
class IntOptionEditorTest {
  @Test
  fun `the option's value is shown and what is typed is read back clamped to its bounds`() {
    val option = CodeStyleNumericOption("CodeStyle/TAB_WIDTH", 1, 16).apply { value.set(4) }
    val editor = IntOptionEditor()
    editor.reset(option, isHighlighted = false, tooltip = "Tab width")
    assertEquals("4", editor.text)
    assertEquals(4, editor.presentableValue)

    // "40" clamps down to 16 and "0" clamps up to 1. Text that does not parse, such as "four",
    // also reads back as 1, the lower bound.
    editor.text = "40"
    assertEquals(16, editor.presentableValue)
    editor.text = "0"
    assertEquals(1, editor.presentableValue)
    editor.text = "four"
    assertEquals(1, editor.presentableValue)
  }
}
