/*
 * Checks clipboard sync from the frontend's CopyPasteManager to the backend's
 * clipboardModel.content. Copied text is pushed at once. Content with no text flavor is not sent
 * on an EditorCopy action, but an EditorPaste announced on FrontendActionExecutionListener sends
 * the clipboard again. After image-only content, that resend carries empty text. The steps must
 * run in this order, because the count of received items is what tells each case apart.
 */
package com.jetbrains.rider.editors

import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.ide.CopyPasteManager
import com.jetbrains.rd.ide.model.ClipboardContent
import com.jetbrains.rd.ide.model.clipboardModel
import com.jetbrains.rdclient.actions.base.FrontendActionExecutionListener
import com.jetbrains.rider.document.DocumentSyncTestBase
import com.jetbrains.resharper.model.awaitTrue
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import java.awt.datatransfer.DataFlavor
import java.awt.datatransfer.StringSelection
import java.awt.datatransfer.Transferable
import java.util.concurrent.CopyOnWriteArrayList

class RiderCopyPasteManagerTest : DocumentSyncTestBase() {
  @Test
  fun `copied text reaches the backend, and a paste run on the backend sends the clipboard again`() {
    // The advise callback writes this list and the awaiting thread reads it, which may be
    // different threads, so a copy-on-write list is used.
    val received = CopyOnWriteArrayList<ClipboardContent>()
    pair.back.clipboardModel.content.advise(pair.lifetime) { received.add(it) }

    CopyPasteManager.getInstance().setContents(StringSelection("var x = 1;"))
    awaitTrue("the copied text on the backend") { received.lastOrNull()?.text == "var x = 1;" }

    // content that is no text stays here
    CopyPasteManager.getInstance().setContents(object : Transferable {
      override fun getTransferDataFlavors() = arrayOf(DataFlavor.imageFlavor)
      override fun isDataFlavorSupported(flavor: DataFlavor) = flavor == DataFlavor.imageFlavor
      override fun getTransferData(flavor: DataFlavor) = Any()
    })
    val publisher = ApplicationManager.getApplication().messageBus.syncPublisher(FrontendActionExecutionListener.TOPIC)
    publisher.beforeActionExecutedOnBackend(listOf("EditorCopy"))
    // The absence of a send cannot be awaited, so a fixed pause gives a stray send time to arrive
    // before the count is checked.
    Thread.sleep(100)
    assertEquals(1, received.size)
    publisher.beforeActionExecutedOnBackend(listOf("EditorPaste"))
    awaitTrue("the pasted clipboard on the backend") { received.size == 2 }
    // The text is empty because the clipboard holds only an image at this point.
    assertEquals(ClipboardContent("", listOf(), true), received.last())
  }
}
