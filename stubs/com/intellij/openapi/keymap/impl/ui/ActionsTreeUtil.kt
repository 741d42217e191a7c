// Stand-in for the host platform's action tree of the keymap settings: the main menu (the "MainMenu" group's actions) and the quick lists, as groups of action ids.
package com.intellij.openapi.keymap.impl.ui

import com.intellij.openapi.actionSystem.ActionGroup
import com.intellij.openapi.actionSystem.ActionManager
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.Separator
import com.intellij.openapi.actionSystem.ex.QuickList
import com.intellij.openapi.keymap.Keymap
import com.intellij.openapi.project.Project

object ActionsTreeUtil {
  private const val MAIN_MENU_GROUP_ID = "MainMenu"

  @JvmStatic
  fun getMainMenuTitle(): String = "Main Menu"

  /** The root: the main menu group, then a group of the quick lists (each a group of its action ids). */
  @JvmStatic
  fun createMainGroup(project: Project?, keymap: Keymap?, quickLists: Array<QuickList>): Group {
    val root = Group("All Actions")
    val mainMenu = Group(getMainMenuTitle())
    (ActionManager.getInstance().getAction(MAIN_MENU_GROUP_ID) as? ActionGroup)?.let { addChildren(it, mainMenu) }
    root.children.add(mainMenu)
    val quickListsGroup = Group("Quick Lists")
    for (quickList in quickLists) {
      quickListsGroup.children.add(Group(quickList.name).apply { children.addAll(quickList.actionIds) })
    }
    root.children.add(quickListsGroup)
    return root
  }

  private fun addChildren(actionGroup: ActionGroup, group: Group) {
    for (child in actionGroup.getChildren(null)) {
      when (child) {
        is Separator -> continue
        is ActionGroup -> group.children.add(Group(child.templatePresentation.text ?: idOf(child) ?: "").also { addChildren(child, it) })
        else -> idOf(child)?.let { group.children.add(it) }
      }
    }
  }

  private fun idOf(action: AnAction): String? = ActionManager.getInstance().getId(action)
}
