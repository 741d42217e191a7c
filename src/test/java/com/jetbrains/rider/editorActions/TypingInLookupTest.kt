package com.jetbrains.rider.editorActions

import com.intellij.openapi.actionSystem.CommonDataKeys
import com.intellij.openapi.actionSystem.impl.SimpleDataContext
import com.intellij.openapi.editor.actionSystem.TypedAction
import com.jetbrains.rdclient.document.getTextControlId
import com.jetbrains.resharper.model.awaitTrue
import com.jetbrains.rider.completion.JoinedEditorTestBase
import org.junit.jupiter.api.Test
import java.awt.EventQueue

class TypingInLookupTest : JoinedEditorTestBase() {
  @Test
  fun `a key that cannot go on the lookup's prefix chooses the backend's item with it, and the keys after it reach the backend`() {
    val editor = openJoined("Words.cs", "Greet Gre")
    val id = editor.getTextControlId()!!.documentId
    EventQueue.invokeAndWait { editor.caretModel.moveToOffset(editor.document.textLength) }
    complete()
    val context = SimpleDataContext.builder().add(CommonDataKeys.PROJECT, project).add(CommonDataKeys.EDITOR, editor).build()
    for (c in ".x") EventQueue.invokeAndWait { TypedAction.getInstance().getHandler().execute(editor, c, context) }
    awaitTrue("the item and the keys in both copies") { copies.text(id) == "Greet Greet.x" && editor.document.text == "Greet Greet.x" }
  }
}
