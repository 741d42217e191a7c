/*
 * Builds an action group whose children are flattened and filtered. getChildren passes each direct
 * child to addChildren, which keeps separators and popup groups, recurses into non-popup groups,
 * and drops plain actions whose registered id is in idBlackList.
 */
package com.jetbrains.rider.actions.base

import com.intellij.openapi.actionSystem.ActionGroup
import com.intellij.openapi.actionSystem.ActionManager
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.DefaultActionGroup
import com.intellij.openapi.actionSystem.Separator

open class FilteredGroup(private val idBlackList: List<String>) : DefaultActionGroup() {

  /**
   * An unknown id is ignored without error, because getAction returns null for it.
   */
  fun addById(actionId: String) {
    ActionManager.getInstance().getAction(actionId)?.let { add(it) }
  }

  override fun getChildren(e: AnActionEvent?): Array<AnAction> {
    val res = mutableListOf<AnAction>()
    super.getChildren(e).forEach { addChildren(it, e, res) }
    return res.toTypedArray()
  }

  protected open fun addChildren(action: AnAction, e: AnActionEvent?, res: MutableList<AnAction>) {
    when (action) {
      is Separator -> res.add(action)
      is ActionGroup -> {
        // A popup group is kept whole, so the blacklist is not applied to the actions inside it.
        if (action.isPopup)
          res.add(action)
        else
          action.getChildren(e).forEach { addChildren(it, e, res) }
      }
      else -> {
        // Actions without a registered id are kept, because they cannot be in the
        // blacklist.
        val id = ActionManager.getInstance().getId(action)
        if (id == null || !idBlackList.contains(id))
          res.add(action)
      }
    }
  }
}
