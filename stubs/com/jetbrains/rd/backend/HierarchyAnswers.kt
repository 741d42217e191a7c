// Stand-in for the backend's type and call hierarchies: a session for the type or method at the caret, its base and derived
// types, or its callers and callees (also as a tracking tree of incoming calls), read from the C# files of the open solutions (no analysis).
package com.jetbrains.rd.backend

import com.intellij.openapi.actionSystem.CommonDataKeys
import com.jetbrains.rd.ide.model.ActionExecuteRequest
import com.jetbrains.rd.ide.model.RdRichTextPart
import com.jetbrains.rd.ide.model.RichTextModel
import com.jetbrains.rd.ide.model.Solution
import com.jetbrains.rider.model.RdCallHierarchyElement
import com.jetbrains.rider.model.RdCallHierarchySession
import com.jetbrains.rider.model.RdCallHierarchyViewType
import com.jetbrains.rider.model.callHierarchyModel
import com.jetbrains.rider.model.inspections.RdTrackingSession
import com.jetbrains.rider.model.inspections.RdTrackingTreeNode
import com.jetbrains.rider.model.inspections.inspectionsModel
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
  val target = file?.let { typeAt(it.readText(), caret, containing = true)?.name }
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

private val methodStart = Regex("""\b\w+\s+([A-Z]\w*)\s*\([^()]*\)\s*(\{|=>)""")

/** A method declared in a C# file, with its body (to the closing brace or the end of its expression). */
private class Method(val name: String, val path: String, val start: Int, val body: String)

private fun methodsIn(file: File): List<Method> = file.readText().let { text ->
  methodStart.findAll(text).map { m ->
    val open = m.groups[2]!!.range.first
    var depth = 0
    val end = if (m.groupValues[2] == "=>") text.indexOf(';', open).takeIf { it >= 0 } ?: text.length
              else (open until text.length).firstOrNull { i -> if (text[i] == '{') depth++ else if (text[i] == '}') depth--; depth == 0 } ?: text.length
    Method(m.groupValues[1], file.path, m.range.first, text.substring(open, end))
  }.toList()
}

/** The call hierarchy of the solution: a session for the method at the caret whose callers (or callees) are the methods of its C# files that call it (or that it calls). */
fun Backend.openCallHierarchySolution(solution: Solution) = solution.callHierarchyModel.startNewSession.set { args ->
  fun context(key: String) = args.dataContext.firstOrNull { it.key == key }?.value
  val methods = solutionFiles().flatMap(::methodsIn)
  val caret = context("CaretOffset")?.toIntOrNull() ?: 0
  val root = methods.lastOrNull { it.path == context(CommonDataKeys.VIRTUAL_FILE.name) && it.start <= caret } ?: return@set null
  val names = methods.map { it.name }.distinct()
  fun element(name: String) = RdCallHierarchyElement(names.indexOf(name), RichTextModel(listOf(RdRichTextPart("$name()", 0))), methods.first { it.name == name }.path, null)
  fun calls(method: Method) = names.filter { Regex("""\b$it\s*\(""").containsMatchIn(method.body) }
  var callees = false
  RdCallHierarchySession(element(root.name)).apply {
    setViewType.advise(lifetime) { callees = it == RdCallHierarchyViewType.Callees }
    navigate.advise(lifetime) { log("CallHierarchy: navigate to ${names[it.elementId]}()") }
    getChildren.set { id ->
      if (callees) methods.filter { it.name == names[id] }.flatMap(::calls).distinct().map(::element)
      else methods.filter { names[id] in calls(it) }.map { it.name }.distinct().map(::element)
    }
    log("CallHierarchy: session for ${root.name}()")
  }
}

/** "InspectIncomingCalls": a tracking session (a tab of the Find tool window) whose tree (its root hidden) is the method at the caret and, under each method, the solution's methods that call it. */
fun Backend.startIncomingCalls(request: ActionExecuteRequest) {
  fun context(key: String) = request.dataContext.firstOrNull { it.key == key }?.value
  val methods = solutionFiles().flatMap(::methodsIn)
  val caret = context("CaretOffset")?.toIntOrNull() ?: 0
  val root = methods.lastOrNull { it.path == context(CommonDataKeys.VIRTUAL_FILE.name) && it.start <= caret }
  val solution = protocol.solutionModel.solutions.values.firstOrNull()
  if (root == null || solution == null) return log("IncomingCalls: no method at the caret")
  fun node(method: Method, seen: Set<String>): RdTrackingTreeNode {
    val callers = methods.filter { it.name !in seen && Regex("""\b${method.name}\s*\(""").containsMatchIn(it.body) }
    return RdTrackingTreeNode(callers.isNotEmpty(), emptyList()).apply {
      text.set(RichTextModel(listOf(RdRichTextPart("${method.name}()", 0))))
      children.set(callers.map { node(it, seen + method.name) })
      navigateTo.advise(lifetime) { log("IncomingCalls: navigate to ${method.name}()") }
    }
  }
  solution.inspectionsModel.trackingSessions.add(RdTrackingSession("Incoming calls of ${root.name}()", emptyList()).apply {
    treeRoot.set(RdTrackingTreeNode(true, emptyList()).apply { text.set(RichTextModel(emptyList())); children.set(listOf(node(root, emptySet()))) })
  })
  log("IncomingCalls: session for ${root.name}()")
}
