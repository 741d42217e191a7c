package com.jetbrains.rider.ui

import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.fileEditor.TextEditor
import com.intellij.notification.Notification
import com.intellij.notification.NotificationAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.DataContext
import com.intellij.ui.EditorNotificationPanel
import com.jetbrains.rider.completion.showNotification
import com.jetbrains.rider.document.DocumentSyncTestBase
import com.jetbrains.resharper.model.awaitTrue
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import java.awt.EventQueue
import java.util.concurrent.CopyOnWriteArrayList

/** The editor notification panel completion shows: one per editor, its custom link runs the handlers and takes the panel down; its balloon's link runs them too. */
class RiderEditorNotifierTest : DocumentSyncTestBase() {
  @Test
  fun `completion's notice shows once above the editor and a click on its link runs the handlers and hides it`() {
    openFile("Program.cs")
    val manager = FileEditorManager.getInstance(project)
    val textEditor = manager.selectedEditor as TextEditor
    val clicks = CopyOnWriteArrayList<String>()
    fun show() = showNotification(project, textEditor, "Space completes the item", "Turn it off",
                                  { clicks.add("any") }, { clicks.add("custom") })
    EventQueue.invokeAndWait { show(); show() }
    val panel = manager.getTopComponents(textEditor).single() as EditorNotificationPanel
    assertEquals("Space completes the item", panel.text)
    assertEquals(4, panel.actionLinks.size) // OK, the custom one, settings, hide
    assertEquals("Turn it off", panel.actionLinks[1].text)

    EventQueue.invokeAndWait { panel.actionLinks[1].action.run() }
    assertEquals(listOf("any", "custom"), clicks)
    awaitTrue("the panel taken down") { manager.getTopComponents(textEditor).isEmpty() }
    EventQueue.invokeAndWait { show() }
    assertEquals(1, manager.getTopComponents(textEditor).size) // the key was freed with the panel

    // each shown panel is also a balloon in the event log, whose links run the same handlers
    val balloon = Notification.getShown().last { it.content == "Space completes the item" }
    assertEquals("Turn it off", balloon.actions[1].templatePresentation.text)
    (balloon.actions[1] as NotificationAction).actionPerformed(AnActionEvent.createFromDataContext("", null, DataContext.EMPTY_CONTEXT), balloon)
    assertEquals(listOf("any", "custom", "any", "custom"), clicks)
  }
}
