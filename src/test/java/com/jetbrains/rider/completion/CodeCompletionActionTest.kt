package com.jetbrains.rider.completion

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import java.awt.EventQueue

/** The host's completion action in an editor joined to the backend: the backend's session answers with the document's words. */
class CodeCompletionActionTest : JoinedEditorTestBase() {
  @Test
  fun `CodeCompletion starts a backend session and shows its words after the prefix, ordered by the provider weighers`() {
    val editor = openJoined("Words.cs", "count count count Counter Cold Cold Co")
    EventQueue.invokeAndWait { editor.caretModel.moveToOffset(editor.document.textLength) }
    // the backend sends the most used first (count, Cold, Counter); matching the prefix's case, then the backend's priority, go first
    assertEquals(listOf("Cold", "Counter", "count"), complete().items.map { it.lookupString })
  }
}
