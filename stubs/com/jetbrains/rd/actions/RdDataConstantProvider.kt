// Stand-in for the RPC platform layer's data-constant providers (com.intellij.rdclient.dataConstantProvider): each adds
// values of an action's data context that the backend reads with the action.
package com.jetbrains.rd.actions

import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.extensions.ExtensionPointName
import com.jetbrains.rd.ide.model.RdDataConstant

interface RdDataConstantProvider {
  fun getDataConstants(dataContext: DataContext): List<RdDataConstant>

  companion object {
    val EP_NAME = ExtensionPointName<RdDataConstantProvider>("com.intellij.rdclient.dataConstantProvider")

    /** The constants of every registered provider. */
    fun collect(dataContext: DataContext): List<RdDataConstant> = EP_NAME.extensionList.flatMap { it.getDataConstants(dataContext) }
  }
}
