package com.jetbrains.rider.editors.virtualFormat

import com.jetbrains.rider.editors.EditorMarkupTestBase
import com.jetbrains.rider.model.StickyScrollHighlighterModel
import com.jetbrains.rider.model.VirtualFormattingHighlighterModel
import com.intellij.openapi.editor.impl.DocumentMarkupModel
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import java.awt.EventQueue

class RiderVirtualFormatterModelAdapterTest : EditorMarkupTestBase() {
  private fun shown(): Pair<List<String>, List<Int>> {
    var result: Pair<List<String>, List<Int>>? = null
    EventQueue.invokeAndWait {
      result = editor.foldingModel.allFoldRegions.filter { !it.isExpanded }.map { "${it.startOffset}:${it.endOffset}" } to
        editor.inlayModel.getInlineElementsInRange(0, editor.document.textLength).filter { it.renderer is RiderVirtualWhitespaceRenderer }.map { it.offset }
    }
    return result!!
  }

  @Test
  fun `whitespace the backend formats otherwise is folded and drawn by an inlay until the backend takes it back`() {
    val text = "class ab {\n int  c;\n}\n"
    val gap = text.indexOf("  c")
    // the backend's markup is there when the editor opens
    // two spaces shown as one more: folded, drawn by an inlay at the end of the whitespace
    markup.highlighters[1] = VirtualFormattingHighlighterModel(1, gap, gap + 2, 3, null)
    // aligned whitespace gets no inlay of its own
    markup.highlighters[2] = VirtualFormattingHighlighterModel(2, text.indexOf(" int"), text.indexOf("int"), 2, 0)
    openWithMarkup("Format.cs", text)
    await("virtual formatting applied") { shown() == listOf("$gap:${gap + 2}") to listOf(gap + 2) }

    // a highlighter of another kind brings no new formatting: what is shown stays
    markup.highlighters[3] = StickyScrollHighlighterModel(3, 0, text.length - 1, "class ab")
    await("the other highlighter") { DocumentMarkupModel.forDocument(editor.document, project, false).allHighlighters.size == 3 }
    repeat(100) { assertEquals(listOf("$gap:${gap + 2}") to listOf(gap + 2), shown()); Thread.sleep(10) }

    markup.highlighters.remove(1)
    await("virtual formatting removed") { shown() == emptyList<String>() to emptyList<Int>() }
  }
}
