/*
 * Checks the text dump that dumpIdeaFileEditors writes for one joined editor: its header, file,
 * model id, and caret and selection as line and column pairs.
 */
package com.jetbrains.rider.editors

import com.jetbrains.rider.completion.JoinedEditorTestBase
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import java.awt.EventQueue

class TextControlUtilsTest : JoinedEditorTestBase() {
  @Test
  fun `the dump of the project's editors tells each bound editor's file, model id, caret and selection as line and column`() {
    val editor = openJoined("Words.cs", "one\ntwo")
    var dump = ""
    EventQueue.invokeAndWait {
      editor.caretModel.moveToOffset(5)
      editor.selectionModel.setSelection(1, 6)
      dump = dumpIdeaFileEditors(project)
    }
    assertEquals("Idea editors:", dump.lines()[0])
    assertEquals(listOf("Editor #1", "Name: Text"), dump.lines().subList(1, 3))
    assertEquals(listOf("Virtual file: Words.cs", "Current caret: (1, 1)", "Current selection:  startPosition = (0, 1) endPosition = (1, 2)"),
                 dump.lines().subList(4, 7))
    // The model id line ends with a project model id that varies, so only its prefix is compared;
    // the dump is printed if the check fails.
    assert(dump.lines()[3].startsWith("Model id: file=Words.cs projectModelId")) { dump }
  }
}
