// Stand-in for the host platform's quick lists: the user's named lists of actions (this host keeps none until one is added).
package com.intellij.openapi.actionSystem.ex

class QuickList(val name: String, val actionIds: List<String>)

class QuickListsManager private constructor() {
  private val quickLists = java.util.concurrent.CopyOnWriteArrayList<QuickList>()

  val allQuickLists: Array<QuickList> get() = quickLists.toTypedArray()

  fun addQuickList(quickList: QuickList) {
    quickLists.add(quickList)
  }

  companion object {
    private val ourInstance by lazy { QuickListsManager() }

    @JvmStatic
    fun getInstance(): QuickListsManager = ourInstance
  }
}
