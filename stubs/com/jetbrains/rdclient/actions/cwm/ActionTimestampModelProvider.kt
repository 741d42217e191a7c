// Stand-in for the front-end client layer's timestamp-model providers: what a front-end action saw when it was
// invoked (a file's state, a selected node...), sent with the action to the backend.
package com.jetbrains.rdclient.actions.cwm

import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.extensions.ExtensionPointName
import com.jetbrains.rd.ide.model.ActionTimestampModel

interface ActionTimestampModelProvider {
  /** The model for the action invoked in [dataContext], or null when this provider has nothing to say. */
  fun createTimestampModel(actionId: String, dataContext: DataContext): ActionTimestampModel?

  companion object {
    val EP_NAME = ExtensionPointName<ActionTimestampModelProvider>("com.intellij.rdclient.actionTimestampModelProvider")

    /** Every registered provider's model for the action. */
    fun createTimestampModels(actionId: String, dataContext: DataContext): List<ActionTimestampModel> =
      EP_NAME.extensionList.mapNotNull { it.createTimestampModel(actionId, dataContext) }
  }
}
