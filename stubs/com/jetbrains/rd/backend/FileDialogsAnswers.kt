// Stand-in backend's actions that ask the front end for a colour or for files: Pick Color (the colour written at the caret,
// `#RRGGBB[AA]` or `Color.FromArgb(...)`, replaced by the one chosen), Add Reference (a project file, referenced from the
// context file's project), Add Existing Items (several files) and Add Existing File or Folder (a folder with its files), copied
// into the context file's folder by the front end's file system.
package com.jetbrains.rd.backend

import com.intellij.openapi.actionSystem.CommonDataKeys
import com.jetbrains.ide.model.popups.RdDefaultPopupWindowContext
import com.jetbrains.ide.model.tooltips.RdTooltipDescriptor
import com.jetbrains.ide.model.tooltips.RdTooltipType
import com.jetbrains.ide.model.tooltips.tooltipsModel
import com.jetbrains.rd.framework.IRdCall
import com.jetbrains.rd.framework.RdTaskResult
import com.jetbrains.rd.ide.model.ActionExecuteRequest
import com.jetbrains.rd.ide.model.RgbaColor
import com.jetbrains.rd.ide.model.Solution
import com.jetbrains.rd.ide.model.riderProjectDocumentOperationModel
import com.jetbrains.rd.ide.model.solutionModel
import com.jetbrains.rider.model.RdFromTo
import com.jetbrains.rider.model.fileSystemModel
import com.jetbrains.rider.model.dialog.ChooseFileType
import com.jetbrains.rider.model.dialog.FileDialogParams
import com.jetbrains.rider.model.dialog.RdFileSystemPath
import com.jetbrains.rider.model.dialog.dialogModel
import java.io.File

private val hexColor = Regex("""#([0-9A-Fa-f]{6})([0-9A-Fa-f]{2})?\b""")
private val argbColor = Regex("""Color\.FromArgb\(\s*(\d+)\s*,\s*(\d+)\s*,\s*(\d+)\s*(?:,\s*(\d+)\s*)?\)""")

/** Runs the action [request] names when it is one that asks for a colour or files; false when it is not. */
fun Backend.runFileDialogAction(request: ActionExecuteRequest): Boolean {
  if (request.backendActionId !in setOf("PickColor", "AddReference", "AddExistingItems", "AddExistingFileOrFolder")) return false
  val (id, solution) = protocol.solutionModel.solutions.entries.firstOrNull()?.toPair() ?: return false.also { log("${request.backendActionId}: no solution") }
  fun context(key: String) = request.dataContext.firstOrNull { it.key == key }?.value
  val file = context(CommonDataKeys.VIRTUAL_FILE.name)?.let(::File)?.takeIf { it.isFile }
  val project = file?.let { f -> openSolutions[id]?.projects?.firstOrNull { f.absolutePath.startsWith(it.projectFile.absoluteFile.parent + File.separator) } }
  if (file == null || project == null) return true.also { tell(solution, "${request.backendActionId}: no file of a project is open", RdTooltipType.ERROR) }
  // the file is read as its editor has it: the front end saves it first
  solution.riderProjectDocumentOperationModel.saveFiles.start(lifetime, listOf(file.path), null).result.advise(lifetime) {
    when (request.backendActionId) {
      "PickColor" -> pickColor(solution, file, context("CaretOffset")?.toIntOrNull() ?: 0)
      "AddReference" -> ask(protocol.dialogModel.browseForOpenFile, FileDialogParams("Add Reference to ${project.name}", RdFileSystemPath(File(openSolutions[id]!!.path).absoluteFile.parent), null,
                                                                                   listOf(ChooseFileType("C# projects", listOf("csproj"))))) { chosen ->
        addReference(solution, project, File(chosen.path))
      }
      "AddExistingItems" -> ask(protocol.dialogModel.browseForOpenMultipleFiles, FileDialogParams("Add Existing Items to ${file.parentFile.name}", RdFileSystemPath(file.parent), null, emptyList())) { chosen ->
        chosen.forEach { copyInto(solution, File(it.path), file.parentFile) }
      }
      "AddExistingFileOrFolder" -> ask(protocol.dialogModel.browseForOpenFolderOrFile, FileDialogParams("Add Existing File or Folder to ${file.parentFile.name}", RdFileSystemPath(file.parent), null, emptyList())) { chosen ->
        copyInto(solution, File(chosen.path), file.parentFile)
      }
    }
  }
  return true
}

private fun Backend.tell(solution: Solution, text: String, type: RdTooltipType = RdTooltipType.INFO) {
  log(text)
  solution.tooltipsModel.message.fire(RdTooltipDescriptor(text, type, RdDefaultPopupWindowContext(), emptyList()))
}

/** Asks the front end [call]; goes on with its answer unless the user cancelled (null, or no paths). */
private fun <TReq, TRes> Backend.ask(call: IRdCall<TReq, TRes>, request: TReq, then: (TRes & Any) -> Unit) {
  call.start(lifetime, request, null).result.advise(lifetime) { result ->
    if (result !is RdTaskResult.Success) return@advise log("$request failed on the front end: ${(result as? RdTaskResult.Fault)?.reasonMessage ?: "cancelled"}")
    val answer = result.value
    if (answer == null || answer is List<*> && answer.isEmpty()) log("$request cancelled") else then(answer)
  }
}

private fun Backend.pickColor(solution: Solution, file: File, offset: Int) {
  val text = file.readText()
  val found = (hexColor.findAll(text) + argbColor.findAll(text)).firstOrNull { offset in it.range.first..it.range.last + 1 }
    ?: return tell(solution, "No colour at the caret")
  val current = if (found.value.startsWith("#")) found.groupValues[1].chunked(2).map { it.toInt(16) }.let { (r, g, b) -> RgbaColor(r, g, b, found.groupValues[2].ifEmpty { "FF" }.toInt(16)) }
                else found.groupValues.drop(1).map { it.toIntOrNull() }.let { (a, r, g) -> if (found.groupValues[4].isEmpty()) RgbaColor(a!!, r!!, g!!, 255) else RgbaColor(r!!, g!!, found.groupValues[4].toInt(), a!!) }
  ask(protocol.dialogModel.showColorPickerDialog, current) { chosen ->
    val written = if (found.value.startsWith("#")) "#%02X%02X%02X".format(chosen.red, chosen.green, chosen.blue) + (if (found.groupValues[2].isEmpty()) "" else "%02X".format(chosen.alpha))
                  else if (found.groupValues[4].isEmpty()) "Color.FromArgb(${chosen.red}, ${chosen.green}, ${chosen.blue})"
                  else "Color.FromArgb(${chosen.alpha}, ${chosen.red}, ${chosen.green}, ${chosen.blue})"
    file.writeText(text.replaceRange(found.range, written))
    solution.riderProjectDocumentOperationModel.reloadFileAfterBackendChange.start(lifetime, file.path, null).result.advise(lifetime) {
      tell(solution, "${found.value} is now $written in ${file.name}")
    }
  }
}

private fun Backend.addReference(solution: Solution, project: ProjectOnDisk, referenced: File) {
  val projectFile = project.projectFile.absoluteFile
  if (referenced.absoluteFile == projectFile) return tell(solution, "${project.name} can't reference itself", RdTooltipType.ERROR)
  val include = referenced.absoluteFile.relativeTo(projectFile.parentFile).path.replace('/', '\\')
  val text = projectFile.readText()
  if (text.contains("Include=\"$include\"")) return tell(solution, "${project.name} already references $include")
  val item = "  <ItemGroup>\n    <ProjectReference Include=\"$include\" />\n  </ItemGroup>\n"
  val changed = Regex("""<Project([^>]*)/>""").find(text)?.let { text.replaceRange(it.range, "<Project${it.groupValues[1].trimEnd()}>\n$item</Project>") }
    ?: text.lastIndexOf("</Project>").takeIf { it >= 0 }?.let { text.substring(0, it) + item + text.substring(it) }
    ?: return tell(solution, "${projectFile.name} is not a project file", RdTooltipType.ERROR)
  createThroughFrontEnd(solution, projectFile, changed) { tell(solution, "${project.name} references $include") }
}

/** Has the front end copy [from] (a file, or a folder and then, one by one, what is under it) into [folder], unless something of its name is there. */
private fun Backend.copyInto(solution: Solution, from: File, folder: File) {
  if (File(folder, from.name).exists()) return tell(solution, "${from.name} is already in ${folder.name}")
  // top-down, so each folder is there before what goes in it
  val items = from.walkTopDown().toList()
  fun copy(i: Int) {
    val item = items.getOrNull(i) ?: return tell(solution, "added ${from.name} to ${folder.name}")
    val target = File(folder, from.name + if (item == from) "" else File.separator + item.relativeTo(from).path)
    if (target.exists()) return copy(i + 1)
    solution.fileSystemModel.copy.start(lifetime, RdFromTo(item.path, target.path, false), null).result.advise(lifetime) { copied ->
      val result = (copied as? RdTaskResult.Success)?.value
      if (result?.success == true) copy(i + 1) else tell(solution, "${item.name} not added: ${result?.message}", RdTooltipType.ERROR)
    }
  }
  copy(0)
}
