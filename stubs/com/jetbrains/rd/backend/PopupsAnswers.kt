// Stand-in backend's answers for actions the front end asks it to run, and the popups it shows for them: "Trace This"
// offers the types declared in the context's file (in every source file of the open solutions when the context names
// none), read from disk, and turns tracing on for the one chosen; "Navigate To" offers to reveal the context's file and
// its project's file in the file manager (under the name the front end gives that action), which the front end does.
package com.jetbrains.rd.backend

import com.intellij.openapi.actionSystem.CommonDataKeys
import com.jetbrains.ide.model.popups.RdMainWindowCenteredPopupWindowContext
import com.jetbrains.ide.model.popups.RdPopupMenuModel
import com.jetbrains.ide.model.popups.RdPopupMenuModelItem
import com.jetbrains.ide.model.popups.RdPopupMenuModelItems
import com.jetbrains.ide.model.popups.popupInteractionModel
import com.jetbrains.ide.model.uiautomation.BeRichText
import com.jetbrains.rd.ide.model.ActionExecuteRequest
import com.jetbrains.rider.model.servicesUtils
import java.io.File
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger

/** The log categories tracing is on for, by the backend that turned it on. */
val Backend.tracedCategories: MutableSet<String> get() = traced.getOrPut(this) { ConcurrentHashMap.newKeySet() }

private val traced = ConcurrentHashMap<Backend, MutableSet<String>>()
/** The ids of the popups this backend shows. */
val popupIds = AtomicInteger()
private val typeDeclaration = Regex("""\b(?:class|interface|struct|record|enum)\s+(\w+)""")

fun Backend.bindPopups() {
  // bound from the start, so the locate action's name the front end sets when its project opens arrives
  protocol.servicesUtils
  bindActionUpdates()
  bindActionExecution { request -> runAction(request) }
}

private fun Backend.runAction(request: ActionExecuteRequest) {
  log("running action ${request.backendActionId}")
  when (request.backendActionId) {
    "RiderLoggerTraceThis" -> showTraceCategories(request)
    "ModernQuickDoc" -> showQuickDoc(request)
    "LiveTemplates.Insert" -> startLiveTemplate(request)
    "ParameterInfo.Show" -> showParameterInfo(request)
    "Rider.TypeHierarchy.Browse" -> startTypeHierarchy(request)
    "InspectCode" -> askInspectionScope(request)
    "InspectIncomingCalls" -> startIncomingCalls(request)
    "CopyFqn" -> copyFqn(request)
    "ReSharperNavigateTo" -> showNavigateTo(request)
    "TextControl.Paste" -> paste(request)
    "TextControl.Enter", "TextControl.Backspace", "TextControl.Delete", "TextControl.Tab" -> typeAction(request)
    else -> if (!runFileAction(request) && !runDialogAction(request) && !runFileDialogAction(request)) log("no action ${request.backendActionId} here")
  }
}

/** The types declared in [file]: their names, with their outer type's name (a nested one's) or the file's namespace before them when it declares one. */
fun declaredTypes(file: File, text: String = file.readText()): List<String> =
  typeDeclaration.findAll(text).map { qualifiedTypeName(text, it.range.first, it.groupValues[1]) }.toList()

private fun Backend.showTraceCategories(request: ActionExecuteRequest) {
  val contextFile = request.dataContext.firstOrNull { it.key == CommonDataKeys.VIRTUAL_FILE.name }?.value?.let(::File)
  val files = if (contextFile != null) listOf(contextFile) else solutionFiles()
  val categories = files.filter { it.isFile }.flatMap(::declaredTypes).distinct().sorted()
  val popup = RdPopupMenuModel(RdMainWindowCenteredPopupWindowContext(), footer = "Tracing is on for ${tracedCategories.size} categories")
  popup.toolbar.caption.set(BeRichText("Trace This"))
  popup.items.set(RdPopupMenuModelItems(1, categories.mapIndexed { i, category -> RdPopupMenuModelItem(i, category, tooltip = "Trace $category") }))
  popup.executeItem.set { itemId ->
    val category = categories[itemId]
    tracedCategories.add(category)
    log("tracing is on for $category")
  }
  popup.isPrepared.set(true)
  protocol.popupInteractionModel.popups[popupIds.incrementAndGet()] = popup
  log("offered ${categories.size} categories to trace")
}

private fun Backend.showNavigateTo(request: ActionExecuteRequest) {
  val file = request.dataContext.firstOrNull { it.key == CommonDataKeys.VIRTUAL_FILE.name }?.value?.let(::File)?.takeIf { it.isFile }
    ?: return log("navigate to: no file in the context")
  val project = openSolutions.values.flatMap { it.projects }.firstOrNull { project -> project.sourceFiles().any { it.absoluteFile == file.absoluteFile } }
  val targets = listOfNotNull(file, project?.projectFile?.absoluteFile)
  val locate = protocol.servicesUtils.locateActionName.valueOrNull ?: return log("navigate to: the front end names no locate action")
  val popup = RdPopupMenuModel(RdMainWindowCenteredPopupWindowContext())
  popup.toolbar.caption.set(BeRichText("Navigate To"))
  popup.items.set(RdPopupMenuModelItems(1, targets.mapIndexed { i, target -> RdPopupMenuModelItem(i, "$locate: ${target.name}") }))
  popup.executeItem.set { itemId ->
    protocol.servicesUtils.locateFile.fire(targets[itemId].path)
    log("navigate to: locate ${targets[itemId]}")
  }
  popup.isPrepared.set(true)
  protocol.popupInteractionModel.popups[popupIds.incrementAndGet()] = popup
  log("navigate to: offered ${targets.size} files to locate")
}
