// Stand-in for the host platform's action manager: actions by id, as the plug-in descriptor or code registers them.
package com.intellij.openapi.actionSystem.impl

import com.intellij.openapi.actionSystem.ActionRuntimeRegistrar
import com.intellij.openapi.actionSystem.DefaultActionGroup
import com.intellij.openapi.actionSystem.ex.ActionManagerEx
import com.intellij.openapi.actionSystem.AnAction
import java.util.concurrent.ConcurrentHashMap

/**
 * Keeps actions in a map by id; registering a taken id silently replaces the action, where the
 * platform reports the id as taken.
 */
class ActionManagerImpl : ActionManagerEx() {
  private val actions = ConcurrentHashMap<String, AnAction>()

  override fun getAction(actionId: String): AnAction? = actions[actionId]
  override fun getId(action: AnAction): String? = actions.entries.firstOrNull { it.value === action }?.key
  override fun registerAction(actionId: String, action: AnAction) {
    actions[actionId] = action
  }

  override fun unregisterAction(actionId: String) {
    actions.remove(actionId)
  }

  override fun asActionRuntimeRegistrar(): ActionRuntimeRegistrar = object : ActionRuntimeRegistrar {
    override fun getActionOrStub(actionId: String): AnAction? = getAction(actionId)
    override fun registerAction(actionId: String, action: AnAction) = this@ActionManagerImpl.registerAction(actionId, action)
    override fun unregisterAction(actionId: String) = this@ActionManagerImpl.unregisterAction(actionId)
    override fun addToGroup(group: AnAction, action: AnAction) = (group as DefaultActionGroup).add(action)
    override fun removeFromGroup(group: AnAction, action: AnAction) = (group as DefaultActionGroup).remove(action)
  }

  override fun getActionIdList(idPrefix: String): List<String> = actions.keys.filter { it.startsWith(idPrefix) }.sorted()
}
