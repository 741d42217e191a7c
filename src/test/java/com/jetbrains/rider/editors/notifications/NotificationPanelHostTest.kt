/*
 * Binds two RiderTextControlModel instances, one per protocol side, under the same id so they act
 * as one entity. It announces the open editor as bound on the host listener topic, which lets the
 * panel host watch the frontend model. The backend then adds a notification panel with a closing
 * link. The test checks that the panel appears above the file editor with its text and link, and
 * that clicking the link fires the backend's callback and removes the panel on both sides.
 */
package com.jetbrains.rider.editors.notifications

import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.ui.EditorNotificationPanel
import com.jetbrains.rd.framework.RdId
import com.jetbrains.rd.ide.model.CreationSide
import com.jetbrains.rd.ide.model.NotificationPanelCallbackHyperlinkModel
import com.jetbrains.rd.ide.model.NotificationPanelModel
import com.jetbrains.rd.ide.model.RdFileDocumentId
import com.jetbrains.rd.ide.model.RiderTextControlModel
import com.jetbrains.rd.ide.model.TextControlId
import com.jetbrains.rd.ide.model.TextControlLocation
import com.jetbrains.rdclient.editors.FrontendTextControlHostListener
import com.jetbrains.rider.document.DocumentSyncTestBase
import com.jetbrains.resharper.model.awaitTrue
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import java.util.concurrent.atomic.AtomicInteger

class NotificationPanelHostTest : DocumentSyncTestBase() {
  @Test
  fun `a backend panel shows above the bound editor, its link is told to the backend and closes it`() {
    openFile("Program.cs")
    val manager = FileEditorManager.getInstance(project)
    val editor = manager.selectedTextEditor!!
    val fileEditor = manager.selectedEditor!!
    val front = RiderTextControlModel(null, CreationSide.Frontend, emptyArray())
    val back = RiderTextControlModel(null, CreationSide.Frontend, emptyArray())
    // Both models get the same RdId on their own side's identity, which makes them the two ends of
    // one bound model.
    front.identify(pair.front.identity, RdId(93))
    back.identify(pair.back.identity, RdId(93))
    front.bind(pair.lifetime, pair.front, "editor")
    back.bind(pair.lifetime, pair.back, "editor")
    // The id names the editor tab of the open file.
    val id = TextControlId(RdFileDocumentId(manager.selectedFiles.single().path), 0, TextControlLocation.EditorTab)
    // as the text control host tells its listeners (the descriptor registers the panel host's)
    ApplicationManager.getApplication().messageBus.syncPublisher(FrontendTextControlHostListener.TOPIC)
      .editorBound(pair.lifetime, session, id, front, editor)

    val clicks = AtomicInteger()
    // The backend model is changed on the backend's scheduler, the thread its protocol changes are
    // made on.
    pair.back.scheduler.queue {
      val link = NotificationPanelCallbackHyperlinkModel("Update", showInIntentionMenu = false, closeAfterClick = true)
      back.getNotificationPanels()!![1] = NotificationPanelModel("The project targets an old SDK", arrayOf(link))
      link.clicked.advise(pair.lifetime) { clicks.incrementAndGet() }
    }
    awaitTrue("the panel above the editor") { manager.getTopComponents(fileEditor).isNotEmpty() }
    val panel = manager.getTopComponents(fileEditor).single() as EditorNotificationPanel
    assertEquals("The project targets an old SDK", panel.text)
    assertEquals(listOf("Update"), panel.actionLinks.map { it.text })

    // The link's action runs here on the frontend, and the click is expected to travel to the
    // backend.
    panel.actionLinks.single().action.run()
    // closeAfterClick is true, so after one click the panel must be gone from the backend's map as
    // well as from the editor.
    awaitTrue("the click on the backend, the panel gone there") { clicks.get() == 1 && back.getNotificationPanels()!!.isEmpty() }
    assertEquals(emptyList<Any>(), manager.getTopComponents(fileEditor))
  }
}
