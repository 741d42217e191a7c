/*
 * Feeds keys one by one through the platform's TypedAction handler in an editor that
 * JoinedEditorTestBase joins to the backend. Each test then polls until the backend's copy of the
 * document, and in one test the editor too, hold the expected text.
 */
package com.jetbrains.rider.editorActions

import com.intellij.openapi.actionSystem.CommonDataKeys
import com.intellij.openapi.actionSystem.impl.SimpleDataContext
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.actionSystem.TypedAction
import com.jetbrains.rdclient.document.getTextControlId
import com.jetbrains.resharper.model.awaitTrue
import com.jetbrains.rider.completion.JoinedEditorTestBase
import org.junit.jupiter.api.Test
import java.awt.EventQueue

/** Keys typed as the launcher's `type` types them, in an editor joined to the backend stand-in, with completion sessions about. */
class TypingInLookupTest : JoinedEditorTestBase() {
  /**
   * Each character runs in its own invokeAndWait, so a key's handling on the EDT ends before the
   * next key starts. The data context carries the project and the editor.
   */
  private fun type(editor: Editor, text: String) {
    val context = SimpleDataContext.builder().add(CommonDataKeys.PROJECT, project).add(CommonDataKeys.EDITOR, editor).build()
    for (c in text) EventQueue.invokeAndWait { TypedAction.getInstance().getHandler().execute(editor, c, context) }
  }

  @Test
  fun `a key that cannot go on the lookup's prefix chooses the backend's item with it, and the keys after it reach the backend`() {
    val editor = openJoined("Words.cs", "Greet Gre")
    val id = editor.getTextControlId()!!.documentId
    // Puts the caret at the end so the lookup's prefix is "Gre".
    EventQueue.invokeAndWait { editor.caretModel.moveToOffset(editor.document.textLength) }
    complete()
    // "." cannot extend "Gre", so it picks the item "Greet" and is then typed after it, followed
    // by "x".
    type(editor, ".x")
    awaitTrue("the item and the keys in both copies") { copies.text(id) == "Greet Greet.x" && editor.document.text == "Greet Greet.x" }
  }

  @Test
  fun `keys typed while the first key's early completion session runs all reach the backend`() {
    val editor = openJoined("Words.cs", "x")
    type(editor, "// hi")
    // The expected text puts every typed key before the "x" that was already there.
    awaitTrue("every key in the backend's copy") { copies.text(editor.getTextControlId()!!.documentId) == "// hix" }
  }
}
