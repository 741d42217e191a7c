/*
 * Checks when backend completion and preemptive (early) completion apply to a bound editor. The
 * two are switched off separately: one by a suppressor extension, the other by unbinding the
 * document.
 */
package com.jetbrains.rider.completion

import com.intellij.openapi.project.Project
import com.intellij.psi.PsiDocumentManager
import com.jetbrains.rdclient.document.putDocumentSynchronizer
import com.jetbrains.rdclient.services.IdeBackend
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

/** The registered completion support, as the project's backend service asks it whether backend completion applies. */
class ClientCompletionSupportTest : BoundEditorTestBase() {
  @Test
  fun `backend completion applies to a document bound to the backend, early completion unless a plug-in suppresses it`() {
    val editor = openBound("Words.cs", "class Counter {}\n")
    val file = PsiDocumentManager.getInstance(project).getPsiFile(editor.document)!!
    val backend = IdeBackend.getInstance(project)
    val support = ClientCompletionSupport.getInstance()
    assertTrue(backend.isCompletionEnabled(editor))
    assertTrue(support.preemptiveCompletionEnabled(file, 0))

    // Suppresses only for this test's project; preemptive completion turns off while backend
    // completion stays on.
    PreemptiveCompletionSuppressor.EP_NAME.point.registerExtension(object : PreemptiveCompletionSuppressor {
      override fun shouldSuppress(project: Project) = project == this@ClientCompletionSupportTest.project
    })
    assertFalse(support.preemptiveCompletionEnabled(file, 0))
    assertTrue(backend.isCompletionEnabled(editor))

    // a document no longer bound to the backend gets no backend completion
    editor.document.putDocumentSynchronizer(session, null)
    // Clearing the synchronizer unbinds the document, which alone turns backend completion off.
    assertFalse(backend.isCompletionEnabled(editor))
  }
}
