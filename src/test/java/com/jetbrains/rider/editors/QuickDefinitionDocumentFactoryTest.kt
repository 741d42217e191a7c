/*
 * Drives a quick-definition document and a sandbox's completion filter through the real sandbox
 * machinery. PlainQuickDefinitionDocumentFactory supplies only a default language, so the first
 * test exercises the base's createDocument on an implementation-view element of the open file. It
 * checks that the resulting document is read-only and carries sandbox info for C#, then creates an
 * editor and calls tuneEditorAfterShow to place the caret. The second test marks the open editor
 * as a sandbox that disables keyword items, then calls the filter the sandbox leaves in the
 * editor's user data on two items that differ only in type.
 */
package com.jetbrains.rider.editors

import com.intellij.lang.Language
import com.intellij.openapi.editor.EditorFactory
import com.intellij.openapi.editor.ex.EditorEx
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.util.TextRange
import com.jetbrains.rd.ide.model.RdLanguage
import com.jetbrains.rd.ide.model.CompletionItem
import com.jetbrains.rd.ide.model.CompletionItemType
import com.jetbrains.rdclient.completion.ProtocolLookupItemBase
import com.jetbrains.rider.completion.ProtocolCompletionContributor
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
  /**
   * Language.ANY is only the fallback: the first test expects CSHARP in the sandbox info, so the
   * language there comes from the C# file, not from this value.
   */
  override val defaultLanguage: Language get() = Language.ANY
}

/** Sandboxes: a quick definition's document, and completion in a sandbox's editor. */
class QuickDefinitionDocumentFactoryTest : DocumentSyncTestBase() {
  @Test
  fun `a definition is shown read-only in a sandbox of its file, with the caret at its name`() {
    openFile("Program.cs")
    val file = FileEditorManager.getInstance(project).selectedFiles.single()
    val factory = PlainQuickDefinitionDocumentFactory()
    // Document and editor creation run on the event dispatch thread; an assertion failing inside
    // invokeAndWait comes back wrapped in InvocationTargetException, so the test still fails.
    EventQueue.invokeAndWait {
      // The element's text "class ab {}" spans offsets 0 to 11, and offset 6 is just past "class
      // ", where the name ab starts.
      val document = factory.createDocument(FrontendImplementationViewElement(project, file, "class ab {}", TextRange(0, 11), 6))!!
      assertFalse(document.isWritable)
      val info = SandboxManager.getInstance().getSandboxInfo(document) as SandboxInfo
      assertEquals(RdLanguage("CSHARP"), info.language)
      // the sandbox's text is the whole file after a header; its caret is at the element in it
      assertEquals("class ab {}", info.sourceText!!.substring(info.initialCaretOffset!!.startOffset).trim())
      val editor = EditorFactory.getInstance().createEditor(document, project) as EditorEx
      factory.tuneEditorAfterShow(editor)
      // The caret is checked only after tuneEditorAfterShow, which moves it to 6, the start of ab.
      assertEquals(6, editor.caretModel.offset)
    }
  }

  @Test
  fun `a sandbox that disables a type of completion item keeps only the other items in its editor's completion`() {
    openFile("Program.cs")
    val editor = FileEditorManager.getInstance(project).selectedTextEditor!!
    // Only Keyword is listed in disableCompletion, so any other item type is expected to pass the
    // filter.
    SandboxManager.getInstance().markAsSandbox(editor, SandboxInfo("Sandbox", null, null, null, false, null, listOf(), false, listOf(), RdLanguage("CSHARP"),
                                                                   disableCompletion = listOf(CompletionItemType.Keyword)))
    // markAsSandbox is what stores passesCustomFilter on the editor; the !! fails the test if it
    // was not set.
    val passes = editor.getUserData(ProtocolCompletionContributor.passesCustomFilter)!!
    // Each item has the same text "class" and is bound to the pair's lifetime, so the filter can
    // only tell them apart by type.
    fun item(type: CompletionItemType) = object : ProtocolLookupItemBase(CompletionItem(1, "class", type, 0.0, 0, listOf(), true, false, null, null, null), pair.lifetime) {}
    // The expected [false, true] means the Keyword item is dropped and the Regular one is kept.
    assertEquals(listOf(false, true), listOf(passes(item(CompletionItemType.Keyword)), passes(item(CompletionItemType.Regular))))
  }
}
