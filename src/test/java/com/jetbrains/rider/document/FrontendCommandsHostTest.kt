/*
 * Checks that the backend's current command shows up as a command in the front end's
 * CommandProcessor. The backend sets rdCommandProcessor.currentCommand, and the front end opens a
 * command of that name. A navigation command is also recorded in IdeDocumentHistory, and setting
 * null ends the command. Once FrontendCommandsHost is suppressed under a lifetime, a further
 * backend command adds no undo step, so only the navigation's step remains.
 */
package com.jetbrains.rider.document

import com.intellij.openapi.command.CommandProcessor
import com.intellij.openapi.command.UndoStep
import com.intellij.openapi.fileEditor.ex.IdeDocumentHistory
import com.jetbrains.rd.ide.model.CommandDescriptor
import com.jetbrains.rd.ide.model.documentsOperationModel
import com.jetbrains.rd.ide.model.rdCommandProcessor
import com.jetbrains.rd.protocol.ProtocolExtListenerManager
import com.jetbrains.rd.util.lifetime.LifetimeDefinition
import com.jetbrains.resharper.model.awaitTrue
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import java.awt.EventQueue

class FrontendCommandsHostTest : DocumentSyncTestBase() {
  @Test
  fun `the backend's running command is a command here while it runs, unless commands are suppressed`() {
    // Created before any backend change, so the listeners it sets up already see the first
    // command.
    ProtocolExtListenerManager(pair.lifetime, session, pair.front, "backend")
    val processor = CommandProcessor.getInstance()
    val backend = pair.back.documentsOperationModel.rdCommandProcessor

    // The backend model's properties are set on the backend's own scheduler. The change then
    // crosses the protocol asynchronously, which is why the next lines poll.
    pair.back.scheduler.queue { backend.currentCommand.set(CommandDescriptor("Go to Declaration", isNavigation = true, isTypingPostProcessor = false)) }
    awaitTrue("the command recorded here as a navigation") { IdeDocumentHistory.getInstance(project).navigationCommands.isNotEmpty() }
    assertEquals(listOf("Go to Declaration"), IdeDocumentHistory.getInstance(project).navigationCommands)
    assertEquals("Go to Declaration", processor.currentCommandName)
    pair.back.scheduler.queue { backend.currentCommand.set(null) }
    awaitTrue("the command finished here") { !processor.isCommandInProgress }

    val suppression = LifetimeDefinition()
    // suppress runs on the event thread. The suppression lifetime is never terminated here, so it
    // holds for the rest of the test.
    EventQueue.invokeAndWait { FrontendCommandsHost.getInstance(session).suppress(suppression) }
    pair.back.scheduler.queue { backend.currentCommand.set(CommandDescriptor("Reformat", isNavigation = false, isTypingPostProcessor = false)) }
    // An absence cannot be awaited, so a short sleep gives the second command time to arrive if it
    // were going to take effect.
    Thread.sleep(100)
    // Exactly one step, the navigation's, with no group. The suppressed Reformat produced none.
    assertEquals(listOf(UndoStep(project, listOf("Go to Declaration"), null)), processor.undoSteps)
  }
}
