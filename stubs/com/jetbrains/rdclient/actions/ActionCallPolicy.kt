// Stand-in for the host client's ActionCallPolicy: where an action runs, front end or backend, in a data context; the
// registered `rdclient.actionCallPolicy` extension, or the host's own policy when none is registered.
package com.jetbrains.rdclient.actions

import com.intellij.openapi.actionSystem.CommonDataKeys
import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.psi.PsiElement
import com.jetbrains.rd.lang.ProtocolLanguageManager

open class ActionCallPolicy {
  /** Without a project there is no backend: the front end alone; with one, the backend that has the solution. */
  open fun getActionCallStrategy(dataContext: DataContext, frontendActionId: String): ActionCallStrategy =
    if (CommonDataKeys.PROJECT.getData(dataContext) == null) ActionCallStrategy.FrontendOnly else ActionCallStrategy.BackendOnly

  /** The element the context is about. */
  protected fun getElement(dataContext: DataContext): PsiElement? = dataContext.getData(CommonDataKeys.PSI_ELEMENT)

  /** An element of a language the backend knows is the backend's; any other stays on the front end. */
  fun getCallStrategy(element: PsiElement, frontendActionId: String): ActionCallStrategy {
    val language = element.language ?: return ActionCallStrategy.FrontendOnly
    return if (ProtocolLanguageManager.getInstance()?.isProtocolLanguage(language) == true) ActionCallStrategy.BackendOnly else ActionCallStrategy.FrontendOnly
  }

  companion object {
    val EP_NAME = ExtensionPointName<ActionCallPolicy>("com.intellij.rdclient.actionCallPolicy")
    private val hostPolicy = ActionCallPolicy()

    @JvmStatic
    fun getInstance(): ActionCallPolicy = EP_NAME.extensionList.firstOrNull() ?: hostPolicy
  }
}
