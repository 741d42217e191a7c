package com.jetbrains.rider.completion

import com.intellij.codeInsight.completion.CompletionType
import com.intellij.codeInsight.completion.impl.CompletionServiceImpl
import com.intellij.codeInsight.lookup.LookupManager
import com.jetbrains.rd.ide.model.AutoPopupResult
import com.jetbrains.rd.ide.model.CompletionMode
import com.jetbrains.rd.ide.model.completionModel
import com.jetbrains.rd.ide.model.documentsOperationModel
import com.jetbrains.rdclient.document.getTextControlId
import com.jetbrains.rdclient.document.textControlModel
import com.jetbrains.resharper.model.awaitTrue
import com.jetbrains.rider.editorActions.FrontendTypedHandlerManager
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Test
import java.awt.EventQueue

/** The backend's auto-popup results in an editor bound to it: opened as automatic completion of their mode, unless typing sent later outdates them. */
class FrontendAutoPopupHostTest : JoinedEditorTestBase() {
  @Test
  fun `a backend auto-popup result opens completion of its mode, one older than the last typing sent is dropped`() {
    val editor = openJoined("Words.cs", "alpha al.")
    val control = pair.back.documentsOperationModel.textControls[editor.getTextControlId()!!]!!
    // told after the host's listener: once counted here, a result has been handled
    var received = 0
    editor.textControlModel!!.completionModel.autoPopupResult.advise(pair.lifetime) { received++ }
    fun backendSends(timestamp: Int) {
      pair.back.scheduler.queue { control.completionModel.autoPopupResult.fire(AutoPopupResult(true, CompletionMode.Smart, null, timestamp)) }
      awaitTrue("the result on the front end") { received == timestamp - 3 }
    }
    EventQueue.invokeAndWait { project.messageBus.syncPublisher(FrontendTypedHandlerManager.BEFORE_TYPING_SENT).beforeSendType(editor, 5, false) }
    backendSends(4)
    // what it would have scheduled on the UI thread has run by now
    EventQueue.invokeAndWait { }
    assertNull(LookupManager.getActiveLookup(editor))
    backendSends(5)
    // the controller opens it as an automatic completion of the result's mode
    awaitTrue("the automatic completion") { LookupManager.getActiveLookup(editor) != null }
    val completion = CompletionServiceImpl.currentCompletionProgressIndicator!!
    assertEquals(CompletionType.SMART to true, completion.completionType to completion.isAutopopupCompletion)
  }
}
