/*
 * Checks that a backend folding highlighter flagged as inline doc becomes a rendered doc item,
 * shown collapsed. It also checks that the toggle intention is offered only with the caret inside
 * the comment's range, and that invoking it expands the fold.
 */
package com.jetbrains.rider.editors.inlineDoc

import com.intellij.codeInsight.documentation.render.DocRenderItemManager
import com.intellij.codeInsight.intention.IntentionActionBean
import com.jetbrains.rd.ide.model.FoldingHighlighterModel
import com.jetbrains.rider.editors.EditorMarkupTestBase
import com.jetbrains.rider.editors.inlineDoc.configurable.RiderEditorSettingsExternalizable
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import java.awt.EventQueue

class RdDotnetInlineDocToggleActionTest : EditorMarkupTestBase() {
  @Test
  fun `the backend's doc comments are rendered collapsed and the intention at the caret toggles one`() {
    val text = "/// <summary>Does it</summary>\nclass ab {}\n"
    // The setting is turned on before the file opens, so the doc comment is rendered in a normal
    // editor.
    RiderEditorSettingsExternalizable.getInstance().calculateRenderedDocCommentsInNormalEditors = true
    openWithMarkup("Doc.cs", text)
    // end is 30, the length of the comment line, so the highlighter set below covers offsets 0 to
    // 30.
    val end = text.indexOf("\n")
    markup.highlighters[1] = FoldingHighlighterModel(1, 0, end, "ReSharper.INLINE_DOC", "Does it", isInlineDoc = true)
    val manager = DocRenderItemManager.getInstance()
    await("the rendered doc comment") { manager.getItems(editor)?.size == 1 }
    val item = manager.getItems(editor)!!.single()
    assertEquals("Does it", item.textToRender)
    assertFalse(item.foldRegion!!.isExpanded)

    val toggle = IntentionActionBean.EP_NAME.extensionList.map { it.instance }.single { it is RdDotnetInlineDocToggleAction }
    EventQueue.invokeAndWait {
      // "class" starts at offset 31, outside the highlighter's 0 to 30 range, so the toggle is
      // unavailable there.
      editor.caretModel.primaryCaret.moveToOffset(text.indexOf("class"))
      assertFalse(toggle.isAvailable(project, editor, null))
      editor.caretModel.primaryCaret.moveToOffset(end)
      assertTrue(toggle.isAvailable(project, editor, null))
      toggle.invoke(project, editor, null)
    }
    // The same item's fold region now reports expanded, so invoke toggled it rather than making a
    // new one.
    assertTrue(item.foldRegion!!.isExpanded)
  }
}
