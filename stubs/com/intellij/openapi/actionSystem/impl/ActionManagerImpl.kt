// Stand-in for the host platform's action manager: actions by id, as the plug-in descriptor or code registers them.
package com.intellij.openapi.actionSystem.impl

import com.intellij.openapi.actionSystem.ActionManager
import com.intellij.openapi.actionSystem.AnAction
import java.util.concurrent.ConcurrentHashMap

class ActionManagerImpl : ActionManager() {
  private val actions = ConcurrentHashMap<String, AnAction>()

  override fun getAction(actionId: String): AnAction? = actions[actionId]
  override fun getId(action: AnAction): String? = actions.entries.firstOrNull { it.value === action }?.key
  override fun registerAction(actionId: String, action: AnAction) {
    actions[actionId] = action
  }
}
