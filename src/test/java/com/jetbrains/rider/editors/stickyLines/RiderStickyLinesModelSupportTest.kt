/*
 * Puts two sticky-scroll highlighters into the backend markup of an open file. It checks that the
 * document's StickyLinesModel lists them in order, notifies its listener, and drops one after its
 * highlighter is removed.
 */
package com.jetbrains.rider.editors.stickyLines

import com.intellij.openapi.editor.impl.stickyLines.StickyLinesModel
import com.jetbrains.rider.editors.EditorMarkupTestBase
import com.jetbrains.rider.model.StickyScrollHighlighterModel
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import java.util.concurrent.atomic.AtomicInteger

class RiderStickyLinesModelSupportTest : EditorMarkupTestBase() {
  @Test
  fun `the backend's sticky highlighters become the document's sticky lines`() {
    val text = "class ab {\n  void M() {\n  }\n}\n"
    openWithMarkup("Sticky.cs", text)
    val model = StickyLinesModel.getModel(project, editor.document)!!
    val updates = AtomicInteger()
    model.addListener { updates.incrementAndGet() }

    // The class highlighter spans from 0 to the last character before the final newline.
    markup.highlighters[1] = StickyScrollHighlighterModel(1, 0, text.length - 1, "class ab")
    // "void" is at offset 13, and "  }" starts at 24, so the method's range is 13 to 27.
    markup.highlighters[2] = StickyScrollHighlighterModel(2, text.indexOf("void"), text.indexOf("  }") + 3, "void M")
    assertEquals(listOf("class ab", "void M"), model.getAllStickyLines().map { it.debugText })
    await("the sticky lines update") { updates.get() > 0 }

    markup.highlighters.remove(1)
    // Only the method's line is left after removal, starting at offset 13.
    assertEquals(listOf(text.indexOf("void")), model.getAllStickyLines().map { it.startOffset })
  }
}
