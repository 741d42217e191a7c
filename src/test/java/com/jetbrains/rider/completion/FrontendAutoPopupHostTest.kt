package com.jetbrains.rider.completion

import com.intellij.codeInsight.AutoPopupController
import com.intellij.codeInsight.completion.CompletionType
import com.intellij.openapi.extensions.impl.ExtensionsAreaImpl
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

/** A language plug-in's policy that trusts the backend's auto-popup. */
class TrustingBackendAutoPopup : RiderAutoPopupSupportPolicy {
  override val backendPolicy = AutoPopupBackendSupportPolicy.TRUST_BACKEND
  override val frontendPolicy = AutoPopupFrontendSupportPolicy.GENERIC_IJ
}

/** The backend's auto-popup results in an editor bound to it: shown as completion of their mode, unless typing sent later outdates them. */
class FrontendAutoPopupHostTest : JoinedEditorTestBase() {
  @Test
  fun `a backend auto-popup result schedules completion of its mode, one older than the last typing sent is dropped`() {
    ExtensionsAreaImpl.of(launcher.application).registerExtension("com.intellij.backend.autoPopup.support",
      ExtensionsAreaImpl.Entry(mapOf("language" to "C#", "implementationClass" to TrustingBackendAutoPopup::class.java.name), null))
    val editor = openJoined("Words.cs", "alpha al.")
    val control = pair.back.documentsOperationModel.textControls[editor.getTextControlId()!!]!!
    val controller = AutoPopupController.getInstance(project)
    // told after the host's listener: once counted here, a result has been handled
    var received = 0
    editor.textControlModel!!.completionModel.autoPopupResult.advise(pair.lifetime) { received++ }
    fun backendSends(timestamp: Int) {
      pair.back.scheduler.queue { control.completionModel.autoPopupResult.fire(AutoPopupResult(true, CompletionMode.Smart, null, timestamp)) }
      awaitTrue("the result on the front end") { received == timestamp - 3 }
    }
    EventQueue.invokeAndWait { project.messageBus.syncPublisher(FrontendTypedHandlerManager.BEFORE_TYPING_SENT).beforeSendType(editor, 5, false) }
    backendSends(4)
    assertNull(controller.takeRequest(editor))
    backendSends(5)
    assertEquals(CompletionType.SMART, controller.takeRequest(editor)?.type)
  }
}
