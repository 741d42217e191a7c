// Stand-in for the host client's customizations of editor-action handlers: whether the backend may take editor actions
// (registry key rdclient.editor.actions.backend.enabled), and the front-end updates a data context sets per action id.
package com.jetbrains.rdclient.actions.base

import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.actionSystem.DataKey
import com.intellij.openapi.util.registry.Registry

class EditorActionHandlersCustomization {
  val isEnabled: Boolean get() = Registry.`is`("rdclient.editor.actions.backend.enabled", true)

  companion object {
    /** The front-end updates by action id that a data context sets over the handlers' own. */
    @JvmField val CUSTOMIZATIONS: DataKey<Map<String, FrontendActionUpdateTrait>> = DataKey.create("EditorActionHandlersCustomization")

    private val instance = EditorActionHandlersCustomization()

    @JvmStatic
    fun getInstance(): EditorActionHandlersCustomization = instance
  }
}

/** The front-end update [frontendActionId] gets in this data context, if one is set. */
fun DataContext.findCustomization(frontendActionId: String): FrontendActionUpdateTrait? =
  getData(EditorActionHandlersCustomization.CUSTOMIZATIONS)?.get(frontendActionId)
