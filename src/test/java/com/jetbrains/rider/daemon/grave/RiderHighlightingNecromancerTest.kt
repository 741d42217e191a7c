/*
 * Covers the highlighting grave: when a file's editor closes and its backend markup's lifetime
 * ends, the coloured backend highlighters are kept and shown again on reopening. They stay until
 * the backend daemon reports that its highlighting is up to date. Folding highlighters are not
 * kept. The test follows that lifecycle in order: it creates the grave service, gives the class
 * identifier key a colour, opens the file with markup and closes it, and ends the markup lifetime.
 * It then reopens the file, attaches fresh rd markup behind a document synchronizer, binds the
 * editor and steps the daemon state through in-progress to up to date.
 */
package com.jetbrains.rider.daemon.grave

import com.intellij.codeInsight.daemon.impl.HighlightingNecromancer
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.editor.colors.EditorColorsManager
import com.intellij.openapi.editor.colors.TextAttributesKey
import com.intellij.openapi.editor.impl.DocumentMarkupModel
import com.intellij.openapi.editor.markup.TextAttributes
import com.intellij.openapi.fileEditor.FileEditorManager
import com.jetbrains.rd.ide.model.BackendDaemonStateEnum
import com.jetbrains.rd.ide.model.CreationSide
import com.jetbrains.rd.ide.model.FoldingHighlighterModel
import com.jetbrains.rd.ide.model.PlainHighlighterModel
import com.jetbrains.rd.ide.document.DocumentSynchronizer
import com.jetbrains.rd.ide.model.RdDocumentModel
import com.jetbrains.rd.ide.model.RdDocumentVersion
import com.jetbrains.rd.ide.model.RdMarkupModel
import com.jetbrains.rd.ide.model.RiderTextControlModel
import com.jetbrains.rd.util.lifetime.LifetimeDefinition
import com.jetbrains.rdclient.daemon.components.FrontendMarkupHost
import com.jetbrains.rdclient.document.putDocumentSynchronizer
import com.jetbrains.rdclient.editors.FrontendTextControlHost
import com.jetbrains.rdclient.editors.FrontendTextControlHostListener
import com.jetbrains.rider.editors.EditorMarkupTestBase
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import java.awt.Color

class RiderHighlightingNecromancerTest : EditorMarkupTestBase() {
  @Test
  fun `the backend's colour highlighters of a closed file rise on reopening until the backend's highlighting is up to date`() {
    // the grave as the descriptor registers it (a preloaded project service), and colours for the backend's class names
    project.getService(HighlightingNecromancer::class.java)
    // The class identifier key gets a blue foreground, which makes the highlighter at 6 to 8 a
    // colour highlighter the grave can bury.
    EditorColorsManager.getInstance().globalScheme.setAttributes(TextAttributesKey.createTextAttributesKey("ReSharper.CLASS_IDENTIFIER"), TextAttributes(Color.BLUE, null, 0))
    openWithMarkup("Sample.cs", "class ab { int c; }\n")
    markup.highlighters[1] = PlainHighlighterModel(1, 6, 8, "ReSharper.CLASS_IDENTIFIER")
    markup.highlighters[2] = FoldingHighlighterModel(2, 9, 19, "ReSharper.METHOD_FOLDING", "{...}")
    val document = editor.document
    // Each highlighter is reduced to start, end and layer, so the assertions compare plain lists.
    val shown = { DocumentMarkupModel.forDocument(document, project, true)!!.allHighlighters.map { listOf(it.startOffset, it.endOffset, it.layer) } }
    FileEditorManager.getInstance(project).closeFile(FileEditorManager.getInstance(project).selectedFiles.single())
    // the backend's markup goes with the editor; the colour highlighter is buried, the folding is not
    markupLifetime.terminate()
    assertEquals(emptyList<Any>(), shown())

    openFile("Sample.cs")
    // Only the coloured class identifier comes back, at 6 to 8 on layer 400; the folding at 9 to
    // 19 stays gone.
    assertEquals(listOf(listOf(6, 8, 400)), shown())
    // the backend's markup of the reopened editor: its zombie goes once the daemon is up to date
    val editor = FileEditorManager.getInstance(project).selectedTextEditor!!
    val markup = RdMarkupModel()
    val lifetime = LifetimeDefinition()
    // The synchronizer shares the new lifetime with the markup and the binding, so terminating it
    // at the end releases all three together.
    document.putDocumentSynchronizer(session, object : DocumentSynchronizer {
      override val document = editor.document
      override val modelDocument = RdDocumentModel()
      override val documentLifetime = lifetime
      override val version = RdDocumentVersion(1, 0)
    })
    FrontendMarkupHost.attachMarkup(lifetime, project, document, session, markup)
    ApplicationManager.getApplication().messageBus.syncPublisher(FrontendTextControlHostListener.TOPIC)
      .editorBound(lifetime, session, this.editor.getUserData(FrontendTextControlHost.textControlKey)!!, RiderTextControlModel(null, CreationSide.Frontend, emptyArray()), editor)
    // While the backend is still working locally, the zombie stays, so one highlighter is shown.
    markup.daemon.state.set(BackendDaemonStateEnum.IN_PROGRESS_LOCAL)
    assertEquals(1, shown().size)
    // The up-to-date state clears the zombie, and the backend's new markup here is empty.
    markup.daemon.state.set(BackendDaemonStateEnum.UP_TO_DATE)
    assertEquals(emptyList<Any>(), shown())
    lifetime.terminate()
  }
}
