// Stand-in for the backend's type hierarchy: a session for the type at the caret, its base and derived types read from the
// C# files of the open solutions (no analysis).
package com.jetbrains.rd.backend

import com.intellij.openapi.actionSystem.CommonDataKeys
import com.jetbrains.rd.ide.model.ActionExecuteRequest
import com.jetbrains.rd.ide.model.RdTypeHierarchyTree
import com.jetbrains.rd.ide.model.RdTypeHierarchyTreeItem
import com.jetbrains.rd.ide.model.RdTypeHierarchyTreeView
import com.jetbrains.rd.ide.model.TypeHierarchyViewStyle
import com.jetbrains.rd.ide.model.solutionModel
import com.jetbrains.rd.ide.model.typeHierarchyModel
import java.io.File
import java.util.concurrent.atomic.AtomicInteger

private val typeWithBases = Regex("""\b(?:class|interface|struct|record)\s+(\w+)\s*(?::\s*([\w\s,.]+?))?\s*(?:\{|\bwhere\b)""")
private val hierarchySessions = AtomicInteger()

/** "Rider.TypeHierarchy.Browse" (the front end's TypeHierarchy): a session for the type the caret is in, shown in the hierarchy view; its items are navigated to in the log. */
fun Backend.startTypeHierarchy(request: ActionExecuteRequest) {
  val file = request.dataContext.firstOrNull { it.key == CommonDataKeys.VIRTUAL_FILE.name }?.value?.let(::File)?.takeIf { it.isFile }
  val caret = request.dataContext.firstOrNull { it.key == "CaretOffset" }?.value?.toIntOrNull() ?: 0
  val target = file?.let { typeAt(it.readText(), caret)?.name }
  val solution = protocol.solutionModel.solutions.values.firstOrNull()
  if (target == null || solution == null) return log("TypeHierarchy: no type at the caret")
  val tree = RdTypeHierarchyTree(target)
  fun fill(view: RdTypeHierarchyTreeView, style: TypeHierarchyViewStyle) {
    val bases = solutionSources().flatMap { typeWithBases.findAll(it) }
      .associate { it.groupValues[1] to it.groupValues[2].split(',').map(String::trim).filter(String::isNotEmpty) }
    view.items.clear()
    fun add(name: String, parent: Int?, next: (String) -> List<String>, seen: Set<String> = emptySet()) {
      val id = view.items.size
      view.items[id] = RdTypeHierarchyTreeItem(id, parent, name == target, name, null, null, null)
      next(name).filter { it !in seen }.forEach { add(it, id, next, seen + name) }
    }
    val subtypes = { name: String -> bases.filterValues { name in it }.keys.sorted() }
    val chain = generateSequence(target) { bases[it]?.firstOrNull()?.takeIf { it in bases } }.take(20).toList().reversed()
    when (style) {
      TypeHierarchyViewStyle.Supertypes -> add(target, null, { bases[it].orEmpty() })
      TypeHierarchyViewStyle.Subtypes -> add(target, null, subtypes)
      TypeHierarchyViewStyle.Hierarchy -> add(chain.first(), null, { if (it in chain && it != target) listOf(chain[chain.indexOf(it) + 1]) else subtypes(it) })
    }
  }
  fun view(style: TypeHierarchyViewStyle) = RdTypeHierarchyTreeView().also { view ->
    tree.views[style] = view
    fill(view, style)
    view.navigate.advise(lifetime) { log("TypeHierarchy: navigate to ${view.items[it.itemIndex]?.typeName}") }
    view.isReady.set(true)
  }
  solution.typeHierarchyModel.sessions[hierarchySessions.incrementAndGet()] = tree
  tree.buildView.advise(lifetime) { view(it.viewStyle) }
  tree.refresh.advise(lifetime) {
    tree.views.entries.toList().forEach { (style, view) -> fill(view, style) }
    tree.isRefreshing.set(false)
  }
  view(TypeHierarchyViewStyle.Hierarchy)
  log("TypeHierarchy: session for $target")
}
