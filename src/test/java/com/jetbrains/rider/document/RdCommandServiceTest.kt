/*
 * Follows a backend command from announcement to an undo step. The backend fires
 * overrideCommandFromBackend with a start descriptor, and the service then holds that command. On
 * the event thread, startSessionIfThereIsCommandFromBackend runs the block inside a command named
 * after the descriptor and grouped by its backend command id. Inside the block, updateCommand
 * renames the step, a write action makes a change, and finishCommand closes the command. A user
 * command of the edit group that follows joins the same undo step.
 */
package com.jetbrains.rider.document

import com.intellij.openapi.command.CommandProcessor
import com.intellij.openapi.editor.actions.EditorActionUtil
import com.intellij.openapi.fileEditor.FileEditorManager
import com.jetbrains.rd.ide.model.RdBackendCommand
import com.jetbrains.rd.ide.model.RdEditGroupId
import com.jetbrains.rd.ide.model.RdPatchCommandDescriptorFinish
import com.jetbrains.rd.ide.model.RdPatchCommandDescriptorStart
import com.jetbrains.rd.ide.model.RdPatchCommandDescriptorUpdate
import com.intellij.openapi.command.UndoStep
import com.jetbrains.rd.ide.model.commandModel
import com.jetbrains.rd.platform.getOrCreateRdProjectId
import com.jetbrains.rd.protocol.ProtocolExtListenerManager
import com.jetbrains.resharper.model.awaitTrue
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Test
import java.awt.EventQueue

class RdCommandServiceTest : DocumentSyncTestBase() {
  @Test
  fun `a command the backend announces becomes an undo step of the project, grouped as the backend's update says`() {
    // the protocol host tells the registered root listeners when the backend's protocol binds
    ProtocolExtListenerManager(pair.lifetime, session, pair.front, "backend")
    // One service per client session; the same instance is read both before and after the session
    // runs.
    val service = RdCommandService.getInstance(session)
    openFile("Program.cs")
    val document = FileEditorManager.getInstance(project).selectedTextEditor!!.document

    // The project id lets the front end tie the command to this project.
    pair.back.commandModel.overrideCommandFromBackend.fire(
      RdPatchCommandDescriptorStart("Reformat", project.getOrCreateRdProjectId(), RdBackendCommand("reformat-1"), isNavigatable = false))
    awaitTrue("the backend's command on the front end") { service.hasBackendCommand }

    val processor = CommandProcessor.getInstance()
    // Commands and write actions must run on the event thread, and invokeAndWait keeps the
    // assertions below in step with it.
    EventQueue.invokeAndWait {
      service.startSessionIfThereIsCommandFromBackend {
        assertEquals("Reformat", processor.currentCommandName)
        assertEquals("reformat-1", processor.currentCommandGroupId)
        // The final undo step lists "Reformat code", not "Reformat", so the update's name replaces
        // the started one.
        service.updateCommand(RdPatchCommandDescriptorUpdate("Reformat code", RdEditGroupId()))
        // Without a document change the command would leave no undo step. The insert needs write
        // access, hence runWriteAction.
        com.intellij.openapi.application.ApplicationManager.getApplication().runWriteAction { document.insertString(0, "  ") }
        // Finishing clears the service's backend command, which the assertion after the block
        // relies on.
        service.finishCommand(RdPatchCommandDescriptorFinish())
      }
      // the user's next edit of the same group joins the backend's step
      processor.executeCommand(project, { document.insertString(0, " ") }, "Typing", EditorActionUtil.EDIT_COMMAND_GROUP)
    }

    assertFalse(service.hasBackendCommand)
    // One step holding both names. The typing command merged into the backend's step because both
    // ended up in the edit command group.
    assertEquals(listOf(UndoStep(project, listOf("Reformat code", "Typing"), EditorActionUtil.EDIT_COMMAND_GROUP)), processor.undoSteps)
  }
}
