/*
 * Checks TextBufferDocumentSynchronizer against a real open document. bindOpenFile makes two
 * text-buffer models, one per protocol end, gives them the same RdId and name, and binds them so
 * that they share one text. The synchronizer listens to the document for outgoing edits and
 * advises the front model's text for incoming ones. The tests cover edits in both directions,
 * edits held back by a suppression and sent on release, and mapping of ranges and points from
 * older versions.
 */
package com.jetbrains.rider.document

import com.intellij.openapi.editor.Document
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.vfs.VirtualFile
import com.jetbrains.rd.framework.RdId
import com.jetbrains.rd.ide.model.CreationSide
import com.jetbrains.rd.ide.model.RiderTextBufferDocumentModel
import com.jetbrains.rd.rdtext.intrinsics.RdTextChange
import com.jetbrains.rd.rdtext.intrinsics.RdTextChangeKind
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.lifetime.LifetimeDefinition
import com.jetbrains.resharper.model.awaitTrue
import com.intellij.openapi.util.TextRange
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Test
import java.awt.EventQueue
import java.util.concurrent.CopyOnWriteArrayList

class TextBufferDocumentSynchronizerTest : DocumentSyncTestBase() {
  /**
   * Supplies only documentLifetime; the document id is built from the file's path, so file must be
   * non-null.
   */
  private class Synchronizer(
    override val documentLifetime: Lifetime, session: com.intellij.openapi.client.ClientAppSession, document: Document,
    file: VirtualFile?, model: RiderTextBufferDocumentModel, suppressor: FrontendDocumentSuppressor
  ) : TextBufferDocumentSynchronizer(session, document, file, model, com.jetbrains.rd.ide.model.RdFileDocumentId(file!!.path), suppressor)

  /** The front end's model of the open file bound on its side, its copy bound on the backend's side, joined as the document host joins them. */
  private fun bindOpenFile(): Triple<Document, RiderTextBufferDocumentModel, Synchronizer> {
    openFile("Program.cs")
    val editor = FileEditorManager.getInstance(project).selectedTextEditor!!
    val document = editor.document
    /**
     * The front model starts with the document's text before binding, so the backend's copy starts
     * from it. The back model is the non-master side.
     */
    val front = RiderTextBufferDocumentModel(emptyList(), CreationSide.Frontend)
    front.text.reset(document.text)
    val back = RiderTextBufferDocumentModel(emptyList(), CreationSide.Frontend, isMaster = false)
    /**
     * Both sides identify with the same id and bind under the same name, which is what pairs the
     * two models across the protocol.
     */
    val id = RdId(77)
    front.identify(pair.front.identity, id)
    back.identify(pair.back.identity, id)
    front.bind(pair.lifetime, pair.front, "document")
    back.bind(pair.lifetime, pair.back, "document")
    val file = FileEditorManager.getInstance(project).selectedFiles.single()
    val suppressor = FrontendDocumentSuppressor()
    val synchronizer = Synchronizer(pair.lifetime, session, document, file, front, suppressor)
    /**
     * The document listener sends local edits, and the text advise applies remote ones. Both live
     * as long as pair.lifetime.
     */
    document.addDocumentListener(synchronizer)
    front.text.advise(pair.lifetime, synchronizer::receiveDocumentChange)
    return Triple(document, back, synchronizer)
  }

  @Test
  fun `an edit in an open file reaches the backend as a change and a backend change lands in the document`() {
    val (document, back, _) = bindOpenFile()
    // The file starts as "class ab {}\n", 12 characters.
    awaitTrue("the initial text on the backend") { back.text.currentText == "class ab {}\n" }
    val received = CopyOnWriteArrayList<RdTextChange>()
    back.text.historyChanged.advise(pair.lifetime) { received.add(it) }

    // "ab" retyped as "aXb": the document reports an insert of "X" inside the replaced range
    EventQueue.invokeAndWait { document.replaceString(6, 8, "aXb") }
    awaitTrue("the edit on the backend") { back.text.currentText == "class aXb {}\n" }
    // The change is the net insert of "X" at offset 7. 13 is the text length after the edit: 12
    // plus 1.
    assertEquals(RdTextChange(RdTextChangeKind.InsertLeftSide, 7, "", "X", 13), received.single())

    // Replaces "class" at 0 with "struct", giving length 13 - 5 + 6 = 14. The change is fired on
    // the backend's scheduler.
    pair.back.scheduler.queue { back.text.fire(RdTextChange(RdTextChangeKind.Replace, 0, "class", "struct", 14)) }
    awaitTrue("the backend change in the document") { document.text == "struct aXb {}\n" }
  }

  @Test
  fun `edits made while suppressed are queued and sent once the suppression is released`() {
    val (document, back, synchronizer) = bindOpenFile()
    awaitTrue("the initial text on the backend") { back.text.currentText == "class ab {}\n" }
    val released = CopyOnWriteArrayList<Boolean>()
    val suppression = LifetimeDefinition()
    EventQueue.invokeAndWait {
      // The release handler is registered before suppressing, so releasing flushes the held edits
      // and records that it ran.
      synchronizer.suppressor.onRelease(pair.lifetime) { synchronizer.flushChanges(); released.add(true) }
      // The suppression lasts as long as the suppression lifetime is alive.
      synchronizer.suppressor.suppressSendDocumentChanges(suppression, DocumentSuppressionKind.Normal)
      document.insertString(0, "public ")
    }
    // The pause gives a wrongly sent edit time to arrive; the backend still holding the old text
    // shows the insert was held back.
    Thread.sleep(100)
    assertEquals("class ab {}\n", back.text.currentText)
    // Terminating the lifetime releases the suppression, which runs the handler that flushes the
    // queued insert.
    EventQueue.invokeAndWait { suppression.terminate() }
    awaitTrue("the queued edit on the backend") { back.text.currentText == "public class ab {}\n" }
    // The handler ran exactly once.
    assertEquals(listOf(true), released)
  }

  @Test
  fun `the range shifter maps ranges and points of an older version into the text as edited since`() {
    val (document, _, synchronizer) = bindOpenFile()
    // Created before the edits, so it can map from v0 onward.
    val shifter = synchronizer.createRangeShifter()
    val v0 = synchronizer.version
    EventQueue.invokeAndWait { document.insertString(0, "public ") }
    val v1 = synchronizer.version
    // "ab" retyped as "aXb": an insert inside the range
    EventQueue.invokeAndWait { document.replaceString(13, 15, "aXb") }
    // The range 0..5 ("class") moves right by the 7 inserted characters to 7..12. The later edit
    // at 13..15 lies to its right and leaves it alone.
    assertEquals(TextRange(7, 12), shifter.shiftRange(v0, TextRange(0, 5), true, false, false))
    // The range 6..8 ("ab") moves to 13..15, then grows by the "X" inserted at 14 to 13..16. With
    // the first flag true, the same range comes back null because an edit landed inside it.
    assertEquals(TextRange(13, 16), shifter.shiftRange(v0, TextRange(6, 8), false, false, false))
    assertNull(shifter.shiftRange(v0, TextRange(6, 8), true, false, false))
    // a point where text was inserted stays unless it sticks to the right
    assertEquals(14, shifter.shiftOnePoint(v1, 14, false))
    // From v1 the edit inserted "X" at 14; a point there moves to 15 only when it sticks to the
    // right.
    assertEquals(15, shifter.shiftOnePoint(v1, 14, true))
  }
}
