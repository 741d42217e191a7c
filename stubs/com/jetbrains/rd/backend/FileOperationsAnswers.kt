// Stand-in for the backend's actions on a project's files that it has the front end's file system carry out: Safe Delete
// of the context's file (deleted by the front end, then out of the project model), Move of it to a folder the user types
// (the folder made when missing, the file moved, both folders refreshed, the moved file given to version control) and
// Copy of a file that declares no type (Copy Type's place) under a name the user gives (copied, joined to the model,
// given to version control).
package com.jetbrains.rd.backend

import com.intellij.openapi.actionSystem.CommonDataKeys
import com.jetbrains.rd.framework.IRdCall
import com.jetbrains.rd.ide.model.ActionExecuteRequest
import com.jetbrains.rider.model.dialog.EditTextRequest
import com.jetbrains.rider.model.RdDeleteRequest
import com.jetbrains.rider.model.RdFromTo
import com.jetbrains.rider.model.RdFsRefreshRequest
import com.jetbrains.rider.model.RdOperationResult
import com.jetbrains.rider.model.dialog.dialogModel
import com.jetbrains.rider.model.fileSystemModel
import java.io.File

/** Runs the file action [request] names on the file of its context; false when it is no such action. */
fun Backend.runFileAction(request: ActionExecuteRequest): Boolean {
  val action = request.backendActionId
  val file = request.dataContext.firstOrNull { it.key == CommonDataKeys.VIRTUAL_FILE.name }?.value?.let { File(it).absoluteFile }
  // Copy Type copies the file itself when it declares no type
  if (action !in setOf("SafeDelete", "Move") && !(action == "CopyType" && file != null && file.isFile && typeAt(file.readText(), 0) == null)) return false
  val (solution, model) = projectModels.entries.firstOrNull { file != null && it.value.idOf(file) != null }?.toPair()
    ?: return (action != "CopyType").also { if (it) log("$action: no file of a project in the context (${file ?: "no file"})") }
  val id = model.idOf(file!!)!!
  val fs = solution.fileSystemModel
  fun refresh(vararg folders: File) = fs.refreshPaths.start(lifetime, RdFsRefreshRequest(folders.map { it.path }, false), null)
  when (action) {
    "SafeDelete" -> done(fs.delete, RdDeleteRequest(file.path, false), "delete $file") {
      val parentId = model.item(id)?.parentId
      model.inBulk(setOfNotNull(model.projectOf(id))) {
        model.remove(id)
        model.refresh(parentId)
      }
      refresh(file.parentFile)
      log("deleted ${file.name}")
    }
    "Move" -> ask(protocol.dialogModel.editText, EditTextRequest("Move ${file.name}", "To folder (from the file's folder):", ".")) { typed ->
      val folder = file.parentFile.resolve(typed).normalize()
      val moved = File(folder, file.name)
      fun move() = done(fs.move, RdFromTo(file.path, moved.path, false), "move $file to $folder") {
        val oldParentId = model.item(id)?.parentId
        val projects = setOfNotNull(model.projectOf(id))
        model.inBulk(projects) {
          model.remove(id)
          model.refresh(oldParentId)
          // it stays in the model when the folder is under one of its folders
          model.addUnderKnownFolder(moved)?.let { model.refresh(model.item(it)?.parentId) }
        }
        refresh(file.parentFile, folder)
        fs.attachFile.start(lifetime, moved.path, null)
        log("moved ${file.name} to $folder")
      }
      if (folder.isDirectory) move() else done(fs.createDirectory, folder.path, "create $folder") { move() }
    }
    "CopyType" -> ask(protocol.dialogModel.editText, EditTextRequest("Copy ${file.name}", "Name of the copy:", "${file.nameWithoutExtension}Copy.${file.extension}")) { name ->
      val copy = File(file.parentFile, name)
      done(fs.copy, RdFromTo(file.path, copy.path, false), "copy $file to $copy") {
        model.inBulk(setOfNotNull(model.projectOf(id))) {
          model.item(id)?.parentId?.let { parentId -> model.addFile(parentId, copy); model.refresh(parentId) }
        }
        fs.attachFile.start(lifetime, copy.path, null)
        log("copied ${file.name} to $name")
      }
    }
  }
  return true
}

/** Asks the front end's file system [call] and goes on with [then] when it succeeds; a failure is logged. */
private fun <T> Backend.done(call: IRdCall<T, RdOperationResult>, request: T, what: String, then: () -> Unit) {
  call.start(lifetime, request, null).result.advise(lifetime) { answer ->
    val result = answer.unwrap()
    if (result.success) then() else log("the front end could not $what: ${result.message}")
  }
}

/** Asks the front end [call] and goes on with a non-null answer (null: the user cancelled). */
private fun <TReq, TRes : Any> Backend.ask(call: IRdCall<TReq, TRes?>, request: TReq, then: (TRes) -> Unit) {
  call.start(lifetime, request, null).result.advise(lifetime) { result -> result.unwrap()?.let(then) ?: log("$request cancelled") }
}
