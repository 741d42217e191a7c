/*
 * Builds on DocumentSyncTestBase for the project, the session and the protocol pair. Two text
 * control models, one on each side, share the id 78 and the name editor, so once bound they talk
 * to each other over the wire. An editor synchronizer ties the front model to the open editor. The
 * back side then sets indent options, and once they arrive the platform's
 * FileIndentOptionsProvider is asked for the file's indents. Those indents must be the backend's
 * with override set, while the file type's own options keep their values.
 */
package com.jetbrains.rider.settings

import com.intellij.application.options.CodeStyle
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.util.Computable
import com.intellij.psi.PsiDocumentManager
import com.intellij.psi.codeStyle.CommonCodeStyleSettings
import com.intellij.psi.codeStyle.FileIndentOptionsProvider
import com.jetbrains.rd.framework.RdId
import com.jetbrains.rd.ide.editor.EditorSynchronizerBase
import com.jetbrains.rd.ide.model.CreationSide
import com.jetbrains.rd.ide.model.RdCaretModelChange
import com.jetbrains.rd.ide.model.RdFileDocumentId
import com.jetbrains.rd.ide.model.RdIndentOptions
import com.jetbrains.rd.ide.model.RiderTextControlModel
import com.jetbrains.rd.ide.model.TextControlId
import com.jetbrains.rd.ide.model.TextControlLocation
import com.jetbrains.rdclient.document.putEditorSynchronizer
import com.jetbrains.rider.document.DocumentSyncTestBase
import com.jetbrains.resharper.model.awaitTrue
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

/** A file's indents as the backend's settings give its open editor, through the platform's indent options providers. */
class RiderFileIndentOptionsTest : DocumentSyncTestBase() {
  @Test
  fun `the backend's indents of an open editor override the file type's, and what the backend leaves out stays`() {
    openFile("Program.cs")
    val editor = FileEditorManager.getInstance(project).selectedTextEditor!!
    val file = FileEditorManager.getInstance(project).selectedFiles.single()
    val front = RiderTextControlModel(null, CreationSide.Frontend, emptyArray())
    // Both models are created with CreationSide.Frontend; they differ only in the protocol each is
    // bound to.
    val back = RiderTextControlModel(null, CreationSide.Frontend, emptyArray())
    // The same RdId on both sides is what pairs the two models.
    front.identify(pair.front.identity, RdId(78))
    back.identify(pair.back.identity, RdId(78))
    front.bind(pair.lifetime, pair.front, "editor")
    back.bind(pair.lifetime, pair.back, "editor")
    val id = TextControlId(RdFileDocumentId(file.path), 0, TextControlLocation.EditorTab)
    // The synchronizer reports its starting version and ignores caret changes; it is attached to
    // the open editor.
    editor.putEditorSynchronizer(object : EditorSynchronizerBase(session, pair.lifetime, id, front, editor) {
      override fun getVersion() = initVersion
      override fun receiveSelection(change: RdCaretModelChange) {}
    })
    // Tab size 2, indent size 2 and tabs on, as the assertion below reads them; the last two
    // fields are left null.
    pair.back.scheduler.queue { back.indentOptions.set(RdIndentOptions(2, 2, true, null, null)) }
    awaitTrue("the backend's indents") { front.indentOptions.valueOrNull != null }

    val settings = CodeStyle.getSettings(project)
    // The provider is called inside a read action, because it looks up the document's PSI file.
    val options = ApplicationManager.getApplication().runReadAction(Computable {
      FileIndentOptionsProvider.getIndentOptions(settings, PsiDocumentManager.getInstance(project).getPsiFile(editor.document)!!, true)
    })
    assertTrue(options.isOverrideLanguageOptions)
    // The continuation indent is not among the backend's values and stays at 8.
    assertEquals(listOf(2, 2, true, 8), listOf(options.TAB_SIZE, options.INDENT_SIZE, options.USE_TAB_CHARACTER, options.CONTINUATION_INDENT_SIZE))
    val own: CommonCodeStyleSettings.IndentOptions = settings.getIndentOptions(file.fileType)
    // The file type's own options keep tab size 4 and spaces, so the override did not write into
    // them.
    assertEquals(listOf(4, false), listOf(own.TAB_SIZE, own.USE_TAB_CHARACTER))
  }
}
