// Stand-in for the host client's ActionCallPolicy: where an action the backend also knows runs, in a data context.
package com.jetbrains.rdclient.actions

import com.intellij.openapi.actionSystem.CommonDataKeys
import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.psi.PsiElement
import com.jetbrains.rd.lang.ProtocolLanguageManager

abstract class ActionCallPolicy {
  abstract fun getActionCallStrategy(dataContext: DataContext, frontendActionId: String): ActionCallStrategy

  /** The element the context is about. */
  protected fun getElement(dataContext: DataContext): PsiElement? = dataContext.getData(CommonDataKeys.PSI_ELEMENT)

  /** An element of a language the backend knows is the backend's; any other stays on the front end. */
  protected fun getCallStrategy(element: PsiElement, frontendActionId: String): ActionCallStrategy {
    val language = element.language ?: return ActionCallStrategy.FrontendOnly
    return if (ProtocolLanguageManager.getInstance()?.isProtocolLanguage(language) == true) ActionCallStrategy.BackendOnly else ActionCallStrategy.FrontendOnly
  }

  companion object {
    val EP_NAME = ExtensionPointName<ActionCallPolicy>("com.intellij.rdclient.actionCallPolicy")
  }
}
