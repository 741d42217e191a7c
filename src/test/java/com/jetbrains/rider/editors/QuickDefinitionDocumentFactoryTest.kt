package com.jetbrains.rider.editors

import com.intellij.lang.Language
import com.intellij.openapi.editor.EditorFactory
import com.intellij.openapi.editor.ex.EditorEx
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.util.TextRange
import com.jetbrains.rd.ide.model.RdLanguage
import com.jetbrains.rd.lang.ProtocolLanguageManager
import com.jetbrains.rdclient.showImplementations.FrontendImplementationViewElement
import com.jetbrains.rider.document.DocumentSyncTestBase
import com.jetbrains.rider.editors.sandboxes.SandboxManager
import com.jetbrains.rider.model.SandboxInfo
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Test
import java.awt.EventQueue

/** A language's quick definition, as a language plug-in makes it of the base. */
class PlainQuickDefinitionDocumentFactory : QuickDefinitionDocumentFactoryBase() {
  override val defaultLanguage: Language get() = Language.ANY
}

class QuickDefinitionDocumentFactoryTest : DocumentSyncTestBase() {
  @Test
  fun `a definition is shown read-only in a sandbox of its file, with the caret at its name`() {
    ProtocolLanguageManager.getInstance()!!.addAssociation("CSHARP", "")
    openFile("Program.cs")
    val file = FileEditorManager.getInstance(project).selectedFiles.single()
    val factory = PlainQuickDefinitionDocumentFactory()
    EventQueue.invokeAndWait {
      val document = factory.createDocument(FrontendImplementationViewElement(project, file, "class ab {}", TextRange(0, 11), 6))!!
      assertFalse(document.isWritable)
      val info = SandboxManager.getInstance().getSandboxInfo(document) as SandboxInfo
      assertEquals(RdLanguage("CSHARP"), info.language)
      // the sandbox's text is the whole file after a header; its caret is at the element in it
      assertEquals("class ab {}", info.sourceText!!.substring(info.initialCaretOffset!!.startOffset).trim())
      val editor = EditorFactory.getInstance().createEditor(document, project) as EditorEx
      factory.tuneEditorAfterShow(editor)
      assertEquals(6, editor.caretModel.offset)
    }
  }
}
