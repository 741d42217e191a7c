// Stand-in for the backend's project model as the views see it: the solution's projects, folders and files read from
// disk sent as project-view items (then a full sync), the project folders as watch roots, files the front end adds or renames,
// the front end's file-system changes logged.
package com.jetbrains.rd.backend

import com.jetbrains.rd.ide.model.Solution
import com.jetbrains.rider.model.RdAddOrUpdateRequest
import com.jetbrains.rider.model.RdCustomLocation
import com.jetbrains.rider.model.RdNameLocation
import com.jetbrains.rider.model.RdProjectDescriptor
import com.jetbrains.rider.model.RdProjectFileDescriptor
import com.jetbrains.rider.model.RdProjectFolderDescriptor
import com.jetbrains.rider.model.RdProjectModelItem
import com.jetbrains.rider.model.RdProjectModelItemDescriptor
import com.jetbrains.rider.model.RdProjectState
import com.jetbrains.rider.model.RdProjectType
import com.jetbrains.rider.model.RdSolutionDescriptor
import com.jetbrains.rider.model.RdSolutionState
import com.jetbrains.rider.model.RdSyncModelRequest
import com.jetbrains.rider.model.RdWatchRootInfo
import com.jetbrains.rider.model.SourceGeneratorsStatus
import com.jetbrains.rider.model.fileSystemModel
import com.jetbrains.rider.model.projectModelTasks
import com.jetbrains.rider.model.projectModelView
import com.jetbrains.rider.model.riderSolutionLifecycle
import java.io.File
import java.util.UUID

/** The project item ids this backend sent, by the file or folder of the item. */
val Backend.projectItemIds: MutableMap<File, Int> get() = itemIds.getOrPut(this) { java.util.concurrent.ConcurrentHashMap() }
private val itemIds = java.util.concurrent.ConcurrentHashMap<Backend, MutableMap<File, Int>>()

/** Sends the solution's project model to the front end's views; the solution is item 0. */
fun Backend.openProjectModelSolution(loaded: SolutionOnDisk, solution: Solution) {
  val view = solution.projectModelView
  var nextId = 0
  val folders = projectItemIds
  val parents = java.util.concurrent.ConcurrentHashMap<Int, Int>()
  fun send(parentId: Int?, descriptor: RdProjectModelItemDescriptor, id: Int = nextId++): Int =
    id.also { parentId?.let { p -> parents[id] = p }; view.request.fire(RdAddOrUpdateRequest(RdProjectModelItem(id, parentId, descriptor))) }
  fun descriptor(file: File): RdProjectModelItemDescriptor =
    if (file.isDirectory) RdProjectFolderDescriptor(false, false, false, false, null, null, file.name, RdNameLocation(), false)
    else RdProjectFileDescriptor("Compile", false, false, null, null, file.name, RdNameLocation(), false)
  fun item(parentId: Int, file: File): Int = folders.getOrPut(file) { send(parentId, descriptor(file)) }

  val slnFile = File(loaded.path)
  send(null, RdSolutionDescriptor(null, false, RdSolutionState.Default, slnFile.nameWithoutExtension, RdCustomLocation(slnFile.absolutePath), false))
  for (project in loaded.projects) {
    val projectFile = project.projectFile.absoluteFile
    val projectId = send(0, RdProjectDescriptor(projectFile.parent, false, false, true, true, emptyList(), UUID.nameUUIDFromBytes(projectFile.path.toByteArray()),
                                               project.name, RdProjectType.Default, RdProjectState.Default, null, null, project.name, RdCustomLocation(projectFile.path), false))
    folders[projectFile.parentFile] = projectId
    for (path in project.files) {
      var parentId = projectId
      var dir = projectFile.parentFile
      for (segment in path.split('/')) {
        dir = File(dir, segment)
        parentId = item(parentId, dir)
      }
    }
    solution.fileSystemModel.watchRoots[projectFile.parent] = RdWatchRootInfo(isRecursive = true, isDirectory = true)
  }
  solution.fileSystemModel.fileSystemTrackerReady.set(true)
  solution.fileSystemModel.change.advise(lifetime) { batch -> log("file system changes: " + batch.deltas.joinToString { "${it.type} ${it.path}" }) }
  view.request.fire(RdSyncModelRequest())
  log("project model of ${loaded.path} sent: $nextId items")

  // a file the user added in the front end joins the folder item it was added under
  solution.projectModelTasks.addItems.set { command ->
    for (data in command.items) {
      val file = File(data.path)
      if (folders.containsKey(file)) continue
      log("add item ${data.path} under ${data.parentId}")
      folders[file] = send(data.parentId, RdProjectFileDescriptor("Compile", false, false, null, null, file.name, RdNameLocation(), false))
    }
  }
  // an item the user renamed in the front end (the file already renamed on disk) keeps its id under the new name
  solution.projectModelTasks.rename.set { command ->
    for (data in command.items) {
      val file = folders.entries.firstOrNull { it.value == data.id }?.key ?: continue
      val renamed = File(file.parentFile, data.newName)
      folders.remove(file)
      folders[renamed] = data.id
      log("rename item ${data.id} to ${data.newName}")
      send(parents[data.id], descriptor(renamed), data.id)
    }
  }
  // no project here has source generators
  solution.riderSolutionLifecycle.sourceGeneratorsStatus.set(SourceGeneratorsStatus.Ready)
  solution.riderSolutionLifecycle.projectModelMonitorState.set { _ -> "idle: ${loaded.projects.size} projects, $nextId items" }
}
