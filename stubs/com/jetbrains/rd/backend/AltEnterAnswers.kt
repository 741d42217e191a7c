// Stand-in backend's Alt+Enter menu: when the front end asks, it offers to trace each type declared in the solution's
// C# files (read from disk), and turns tracing on for the one chosen; and to configure the severity of each kind of issue
// the solution has (the front end's severity dialog).
package com.jetbrains.rd.backend

import com.jetbrains.ide.model.popups.RdDefaultPopupWindowContext
import com.jetbrains.ide.model.popups.RdEmptyPopupMenuModel
import com.jetbrains.ide.model.popups.RdPopupMenuModel
import com.jetbrains.ide.model.popups.RdPopupMenuModelItem
import com.jetbrains.ide.model.popups.RdPopupMenuModelItems
import com.jetbrains.ide.model.uiautomation.BeRichText
import com.jetbrains.rd.ide.model.Solution
import com.jetbrains.rd.ide.model.riderAltEnterModel

fun Backend.openAltEnterSolution(id: Int, solution: Solution) {
  val model = solution.riderAltEnterModel
  model.altEnterPopupRequested.advise(lifetime) { requested ->
    if (!requested) return@advise
    val loaded = openSolutions[id] ?: return@advise
    val types = loaded.projects.flatMap { it.sourceFiles() }.filter { it.isFile }.flatMap(::declaredTypes).distinct().sorted()
    if (types.isEmpty()) {
      model.altEnterPopup.set(RdEmptyPopupMenuModel(emptyList()))
      log("Alt+Enter: nothing to offer")
      return@advise
    }
    val menu = RdPopupMenuModel(RdDefaultPopupWindowContext())
    menu.toolbar.caption.set(BeRichText("Context actions"))
    // then the severity of each kind of issue the solution has
    val kinds = inspectProjects(loaded.projects).distinctBy { it.type }
    menu.items.set(RdPopupMenuModelItems(1, types.mapIndexed { i, type -> RdPopupMenuModelItem(i, "Trace $type", tooltip = "Turn tracing on for $type") } +
      kinds.mapIndexed { i, kind -> RdPopupMenuModelItem(types.size + i, "Configure severity of '${kind.type}'...") }))
    menu.executeItem.set { itemId ->
      if (itemId >= types.size) return@set kinds[itemId - types.size].let { configureSeverity(solution, it.type, it.severity) }
      tracedCategories.add(types[itemId])
      log("Alt+Enter: tracing is on for ${types[itemId]}")
    }
    menu.isPrepared.set(true)
    model.altEnterPopup.set(menu)
    log("Alt+Enter: offered ${types.size} actions")
  }
}
