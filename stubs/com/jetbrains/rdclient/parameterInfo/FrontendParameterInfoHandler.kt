// Stand-in for the host client's FrontendParameterInfoHandler: the parameter-info handler fed by the backend. When the
// backend shows parameter info in a text control (ParameterInfoHostModel), the editor's parameter info is shown through
// the handlers of its file's language; this handler gives the backend's signatures and marks the parameter at the caret.
package com.jetbrains.rdclient.parameterInfo

import com.intellij.codeInsight.hint.ShowParameterInfoHandler
import com.intellij.lang.parameterInfo.CreateParameterInfoContext
import com.intellij.lang.parameterInfo.ParameterInfoHandler
import com.intellij.lang.parameterInfo.ParameterInfoUIContext
import com.intellij.lang.parameterInfo.UpdateParameterInfoContext
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Key
import com.intellij.psi.PsiDocumentManager
import com.intellij.psi.PsiElement
import com.jetbrains.rd.ide.model.ParameterInfoSession
import com.jetbrains.rd.ide.model.ParameterInfoSignature
import com.jetbrains.rd.ide.model.parameterInfoHostModel
import com.jetbrains.rd.platform.util.lifetime
import com.jetbrains.rdclient.editors.FrontendTextControlHost
import com.jetbrains.rdclient.services.IdeBackend

open class FrontendParameterInfoHandler : ParameterInfoHandler<Any, Any> {
  override fun findElementForParameterInfo(context: CreateParameterInfoContext): Any? {
    val session = context.editor.getUserData(SESSION)?.takeIf { it.offset == context.offset } ?: return null
    context.itemsToShow = session.signatures.toTypedArray()
    return context.file
  }

  override fun showParameterInfo(element: Any, context: CreateParameterInfoContext) = context.showHint(element as PsiElement, context.offset, this)

  override fun findElementForUpdatingParameterInfo(context: UpdateParameterInfoContext): Any? = context.parameterOwner

  override fun updateParameterInfo(parameterOwner: Any, context: UpdateParameterInfoContext) {
    context.editor.getUserData(SESSION)?.let { context.setCurrentParameter(it.currentParameter) }
  }

  override fun updateUI(p: Any?, context: ParameterInfoUIContext) {
    val signature = p as? ParameterInfoSignature ?: return context.setUIComponentEnabled(false)
    val current = signature.parameterRanges.getOrNull(context.currentParameterIndex)
    context.setupUIComponentPresentation(signature.text, current?.startOffset ?: -1, current?.endOffset ?: -1, false, false, false, context.defaultParameterColor)
  }

  companion object {
    /** The backend's last parameter info session in an editor. */
    private val SESSION = Key.create<ParameterInfoSession>("FrontendParameterInfoHandler.session")

    /** Shows the parameter info the backend of [project] shows in its editors, while the project is open (a project with no backend has none). */
    @JvmStatic
    fun showBackendSessions(project: Project) {
      val solution = IdeBackend.tryGetInstance(project)?.let { runCatching { it.solution }.getOrNull() } ?: return
      solution.parameterInfoHostModel.show.advise(project.lifetime) { session ->
        ApplicationManager.getApplication().invokeLater {
          val editor: Editor = FrontendTextControlHost.getInstance(project).getEditor(session.textControl) ?: return@invokeLater
          val file = PsiDocumentManager.getInstance(project).getPsiFile(editor.document) ?: return@invokeLater
          editor.putUserData(SESSION, session)
          ShowParameterInfoHandler.invoke(editor, file)
        }
      }
    }
  }
}
