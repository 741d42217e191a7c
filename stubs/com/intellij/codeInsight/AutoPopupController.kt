// Stand-in for the host platform's AutoPopupController (a project service): completion popups scheduled to open
// by themselves; the latest request per editor waits until the UI thread is free, then opens as an automatic completion.
package com.intellij.codeInsight

import com.intellij.codeInsight.completion.CompletionType
import com.intellij.openapi.components.service
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.project.Project
import com.intellij.psi.PsiFile

class AutoPopupController(val project: Project) {
  /** A popup asked for in [editor], of completion [type]. */
  data class Request(val editor: Editor, val type: CompletionType, val condition: ((PsiFile) -> Boolean)?)

  private val pending = LinkedHashMap<Editor, Request>()

  fun scheduleAutoPopup(editor: Editor, type: CompletionType, condition: ((PsiFile) -> Boolean)?) {
    synchronized(pending) { pending[editor] = Request(editor, type, condition) }
    com.intellij.openapi.application.ApplicationManager.getApplication().invokeLater {
      val request = takeRequest(editor) ?: return@invokeLater
      val file = com.intellij.psi.PsiDocumentManager.getInstance(project).getPsiFile(editor.document) ?: return@invokeLater
      // completion of the request's type at the caret, as an automatic popup (invocation count 0)
      if (request.condition?.invoke(file) != false) com.intellij.codeInsight.completion.CodeCompletionHandlerBase(request.type).invokeCompletion(project, editor, 0)
    }
  }

  /** Shows parameter info at the caret of [editor] once the typed character is in. */
  fun autoPopupParameterInfo(editor: Editor, highlightedMethod: com.intellij.psi.PsiElement?) {
    com.intellij.openapi.application.ApplicationManager.getApplication().invokeLater {
      val file = com.intellij.psi.PsiDocumentManager.getInstance(project).getPsiFile(editor.document) ?: return@invokeLater
      com.intellij.codeInsight.hint.ShowParameterInfoHandler.invoke(editor, file)
    }
  }

  fun cancelAllRequests() = synchronized(pending) { pending.clear() }

  /** The request waiting for [editor], removed from the queue. */
  fun takeRequest(editor: Editor): Request? = synchronized(pending) { pending.remove(editor) }

  companion object {
    @JvmStatic
    fun getInstance(project: Project): AutoPopupController = project.service()
  }
}
