/*
 * Navigates with RiderOpenFileDescriptor to Program.cs in the synced test solution. It expects
 * that file's document in the selected editor with the caret at offset 6. It also expects the
 * session's document host to be a RiderDocumentHost, and projectModelId to be null once navigation
 * is done.
 */
package com.jetbrains.rider.projectView

import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.vfs.LocalFileSystem
import com.jetbrains.rdclient.document.FrontendDocumentHost
import com.jetbrains.rider.document.DocumentSyncTestBase
import com.jetbrains.rider.document.RiderDocumentHost
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import java.awt.EventQueue

class RiderOpenFileDescriptorTest : DocumentSyncTestBase() {
  @Test
  fun `navigating to a project file opens an editor on its document with the caret at the offset`() {
    val file = LocalFileSystem.getInstance().findFile(sandbox.resolve("Sln").resolve("Program.cs"))!!
    // Runs on the AWT event thread; 7 goes in as the descriptor's second argument and 6 as the
    // offset, and navigate(false) doesn't request focus.
    EventQueue.invokeAndWait { RiderOpenFileDescriptor(project, 7, file, 6).navigate(false) }

    val editor = FileEditorManager.getInstance(project).selectedTextEditor!!
    assertEquals("class ab {}\n", editor.document.text)
    assertEquals(6, editor.caretModel.offset)
    assertTrue(FrontendDocumentHost.getInstance(session) is RiderDocumentHost)
    assertNull(RiderOpenFileDescriptor.projectModelId)
  }
}
