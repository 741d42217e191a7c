// Stand-in for the backend's project model as the views see it: the solution's folders and projects (missing ones unloaded
// as failed, those a solution filter leaves out as filtered) sent as project-view items and synced as a prototype, then
// the projects' files read from disk (then a full sync), each project's load status, the project folders as watch roots; files the front end adds, excludes or
// renames join, leave or change in the model (a bulk update, then the parent refreshed), as do the files the front end's
// file system finds made or deleted under a project's folder.
package com.jetbrains.rd.backend

import com.jetbrains.rd.ide.model.Solution
import com.jetbrains.rider.model.RdAddOrUpdateRequest
import com.jetbrains.rider.model.RdCancelableProgress
import com.jetbrains.rider.model.RdCustomLocation
import com.jetbrains.rider.model.RdNameLocation
import com.jetbrains.rider.model.RdProjectDescriptor
import com.jetbrains.rider.model.RdProjectFileDescriptor
import com.jetbrains.rider.model.RdProjectFolderDescriptor
import com.jetbrains.rider.model.RdProjectModelItem
import com.jetbrains.rider.model.RdProjectModelItemDescriptor
import com.jetbrains.rider.model.RdProjectState
import com.jetbrains.rider.model.RdProjectStatus
import com.jetbrains.rider.model.RdProjectType
import com.jetbrains.rider.model.RdRemoveRequest
import com.jetbrains.rider.model.RdSolutionDescriptor
import com.jetbrains.rider.model.RdSolutionFolderDescriptor
import com.jetbrains.rider.model.RdSolutionState
import com.jetbrains.rider.model.RdSyncModelRequest
import com.jetbrains.rider.model.RdSyncPrototypeRequest
import com.jetbrains.rider.model.RdUnloadProjectDescriptor
import com.jetbrains.rider.model.RdUnloadProjectState
import com.jetbrains.rider.model.RdUpdateCookieRequest
import com.jetbrains.rider.model.RdSyncRequest
import com.jetbrains.rider.model.RdUpdateViewRequest
import com.jetbrains.rider.model.RdWatchRootInfo
import com.jetbrains.rider.model.SourceGeneratorsStatus
import com.jetbrains.rider.model.fileSystemModel
import com.jetbrains.rider.model.projectModelTasks
import com.jetbrains.rider.model.projectModelView
import com.jetbrains.rider.model.projectModelViewStatuses
import com.jetbrains.rider.model.riderSolutionLifecycle
import java.io.File
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap

/** The project item ids this backend sent, by the file or folder of the item. */
val Backend.projectItemIds: MutableMap<File, Int> get() = itemIds.getOrPut(this) { ConcurrentHashMap() }
private val itemIds = ConcurrentHashMap<Backend, MutableMap<File, Int>>()

/** The project model items sent for each open solution, by the solution. */
val Backend.projectModels: MutableMap<Solution, ProjectModelItems> get() = models.getOrPut(this) { ConcurrentHashMap() }
private val models = ConcurrentHashMap<Backend, MutableMap<Solution, ProjectModelItems>>()

/** A file of a project, as the view shows it. */
fun fileDescriptor(name: String) = RdProjectFileDescriptor("Compile", false, false, null, null, name, RdNameLocation(), false)

/** A folder of a project, as the view shows it. */
fun folderDescriptor(name: String) = RdProjectFolderDescriptor(false, false, false, false, null, null, name, RdNameLocation(), false)

/**
 * The items of one solution's project model as sent to the front end's view: each item's parent and descriptor, and the
 * file of a file or folder item. Changes go to the view as they are made; the solution is item 0.
 */
class ProjectModelItems(private val backend: Backend, private val solution: Solution) {
  private var nextId = 0
  private val items = ConcurrentHashMap<Int, RdProjectModelItem>()
  private val files = ConcurrentHashMap<Int, File>()
  private val view get() = solution.projectModelView

  val size: Int get() = items.size

  fun item(id: Int): RdProjectModelItem? = items[id]

  /** The files and folders of the items sent. */
  val itemFiles: Collection<File> get() = files.values

  /** The id of the item of [file], if one was sent. */
  fun idOf(file: File): Int? = backend.projectItemIds[file.absoluteFile]

  /** Sends a new item under [parentId]; [file] is the file or folder it stands for. */
  fun add(parentId: Int?, descriptor: RdProjectModelItemDescriptor, file: File? = null): Int {
    val item = RdProjectModelItem(nextId++, parentId, descriptor)
    items[item.id] = item
    file?.let { files[item.id] = it.absoluteFile; backend.projectItemIds[it.absoluteFile] = item.id }
    view.request.fire(RdAddOrUpdateRequest(item))
    return item.id
  }

  /** The item of [file] under [parentId]: the one sent, else a new file or folder item. */
  fun addFile(parentId: Int, file: File): Int =
    idOf(file) ?: add(parentId, if (file.isDirectory) folderDescriptor(file.name) else fileDescriptor(file.name), file)

  /** The item of [file], with items for the folders between it and the nearest folder above it in the model; null when no folder above it is. */
  fun addUnderKnownFolder(file: File): Int? {
    idOf(file)?.let { return it }
    val parentId = addUnderKnownFolder(file.absoluteFile.parentFile ?: return null) ?: return null
    return addFile(parentId, file)
  }

  /** Takes the item [id] and the items under it out of the model. */
  fun remove(id: Int) {
    items.values.filter { it.parentId == id }.forEach { remove(it.id) }
    items.remove(id) ?: return
    files.remove(id)?.let { backend.projectItemIds.remove(it) }
    view.request.fire(RdRemoveRequest(id))
  }

  /** Gives the file or folder item [id] the name [newName] (the file is renamed on disk already). */
  fun rename(id: Int, newName: String): Boolean {
    val item = items[id] ?: return false
    val descriptor = when (item.descriptor) {
      is RdProjectFileDescriptor -> fileDescriptor(newName)
      is RdProjectFolderDescriptor -> folderDescriptor(newName)
      else -> return false
    }
    val renamed = RdProjectModelItem(id, item.parentId, descriptor)
    items[id] = renamed
    files.remove(id)?.let { old ->
      backend.projectItemIds.remove(old)
      File(old.parentFile, newName).also { files[id] = it; backend.projectItemIds[it] = id }
    }
    view.request.fire(RdAddOrUpdateRequest(renamed))
    return true
  }

  /**
   * The files [added] (each under the item given with it; null: under the nearest item above it, with items for the folders
   * between) join the model, the items [removed] leave it and the items [renamed] take their new names, as one bulk update,
   * each parent refreshed; returns the files that joined.
   */
  fun change(added: List<Pair<File, Int?>>, removed: Collection<Int>, renamed: Map<Int, String> = emptyMap()): List<File> {
    val leaving = removed.filter { items[it] != null }
    val joining = added.filter { (file, _) -> idOf(file) == null }
    // nothing to change (a file's text changed, say): no bulk update
    if (leaving.isEmpty() && joining.isEmpty() && renamed.isEmpty()) return emptyList()
    val above = joining.map { (file, parentId) -> parentId ?: generateSequence(file.absoluteFile.parentFile) { it.parentFile }.firstNotNullOfOrNull(::idOf) }
    val joined = mutableListOf<File>()
    inBulk((above + leaving + renamed.keys).mapNotNull(::projectOf).toSet()) {
      for ((id, newName) in renamed) {
        if (rename(id, newName)) backend.log("rename item $id to $newName") else backend.log("no item $id to rename")
        refresh(id)
      }
      for (id in leaving) {
        // one under a folder that left before it is gone already
        val item = items[id] ?: continue
        backend.log("exclude item $id (${item.descriptor.name})")
        remove(id)
        refresh(item.parentId)
      }
      for ((file, parentId) in joining) {
        if (idOf(file) != null) continue
        val id = (if (parentId != null) add(parentId, fileDescriptor(file.name), file) else addUnderKnownFolder(file)) ?: continue
        backend.log("add item $file under ${items[id]?.parentId}")
        refresh(items[id]?.parentId)
        joined += file
      }
    }
    return joined
  }

  /** Asks the view to show the item [id] (and what is under it) again. */
  fun refresh(id: Int?) = view.request.fire(RdUpdateViewRequest(id))

  /** The project item [id] belongs to (itself when it is one), or null. */
  fun projectOf(id: Int?): Int? {
    var current = id?.let { items[it] }
    while (current != null && current.descriptor !is RdProjectDescriptor) current = current.parentId?.let { items[it] }
    return current?.id
  }

  /**
   * Makes [change] as one bulk update of the view (its cookie held meanwhile): the projects it touches are shown loading and
   * the solution out of sync until it is done.
   */
  fun inBulk(projectIds: Collection<Int>, change: () -> Unit) {
    val statuses = solution.projectModelViewStatuses
    statuses.solutionSyncStatus.set(false)
    projectIds.forEach { statuses.projectStatuses[it] = RdProjectStatus.Loading }
    view.request.fire(RdUpdateCookieRequest(true))
    try {
      change()
    } finally {
      view.request.fire(RdUpdateCookieRequest(false))
      projectIds.forEach { statuses.projectStatuses[it] = RdProjectStatus.Ready }
      statuses.solutionSyncStatus.set(true)
    }
  }
}

/** Sends the solution's project model to the front end's views, each project's loading told on [progress]. */
fun Backend.openProjectModelSolution(loaded: SolutionOnDisk, solution: Solution, progress: RdCancelableProgress? = null) {
  val model = ProjectModelItems(this, solution)
  projectModels[solution] = model
  val statuses = solution.projectModelViewStatuses
  statuses.solutionSyncStatus.set(false)

  val slnFile = File(loaded.path)
  val state = if (loaded.failure != null) RdSolutionState.WithErrors else RdSolutionState.Default
  model.add(null, RdSolutionDescriptor(null, false, state, slnFile.nameWithoutExtension, RdCustomLocation(slnFile.absolutePath), false))
  val projectsByFile = loaded.projects.associateBy { it.projectFile.absoluteFile }
  fun guidOf(entry: SlnEntry) = runCatching { UUID.fromString(entry.guid) }.getOrElse { UUID.nameUUIDFromBytes(entry.file.path.toByteArray()) }
  // the solution's structure first, as a prototype: folders, each before what it nests (an entry nested in a folder the file
  // does not have goes under the solution), and the projects, loading; then each project's files, and it is loaded
  val guids = loaded.entries.map { it.guid }.toSet()
  val projectIds = mutableListOf<Pair<Int, ProjectOnDisk>>()
  fun send(parentGuid: String?, parentId: Int) {
    for (entry in loaded.entries.filter { (it.parentGuid?.takeIf { guid -> guid in guids }) == parentGuid }) {
      val project = projectsByFile[entry.file.absoluteFile]
      when {
        entry.isFolder -> send(entry.guid, model.add(parentId, RdSolutionFolderDescriptor(guidOf(entry), null, entry.name, RdNameLocation(), false)))
        entry.filtered -> model.add(parentId, RdUnloadProjectDescriptor(false, guidOf(entry), RdUnloadProjectState.Filtered, "Left out by the solution filter",
                                                                        entry.name, RdCustomLocation(entry.file.path), false))
        project == null -> model.add(parentId, RdUnloadProjectDescriptor(false, guidOf(entry), RdUnloadProjectState.LoadFailed, "The project file ${entry.file.path} does not exist",
                                                                         entry.name, RdCustomLocation(entry.file.path), false))
        else -> projectIds.add(addProject(solution, model, parentId, project, guidOf(entry)) to project)
      }
    }
  }
  send(null, 0)
  solution.projectModelView.request.fire(RdSyncPrototypeRequest())
  projectIds.forEachIndexed { i, (projectId, project) ->
    progress?.text?.set("Loading project ${project.name}")
    loadProject(solution, model, projectId, project)
    progress?.fraction?.set((i + 1).toDouble() / projectIds.size)
  }
  // the watch roots set, the front end is asked to sync them; the file system tracker is ready once it says so
  solution.fileSystemModel.syncRequest.set(RdSyncRequest(1).also { request ->
    request.ready.advise(lifetime) { log("file system synced"); solution.fileSystemModel.fileSystemTrackerReady.set(true) }
  })
  // files made, deleted or renamed on disk (by the user, or by the front end for this backend) under a project's folder
  // join or leave the model; a file deleted and one made in the same folder, alone there, is the file renamed
  solution.fileSystemModel.change.advise(lifetime) { batch ->
    log("file system changes: " + batch.deltas.joinToString { "${it.type} ${it.path}" })
    val files = batch.deltas.map { File(it.path).absoluteFile }.filter { file -> loaded.projects.any { it.holds(file) } }
    val (made, gone) = files.partition { it.exists() }
    val renamed = gone.groupBy { it.parentFile }.mapNotNull { (folder, old) ->
      val new = made.filter { it.parentFile == folder }
      val id = old.singleOrNull()?.let(model::idOf)?.takeIf { model.item(it)?.descriptor is RdProjectFileDescriptor }
      if (id != null && new.size == 1 && new.single().isFile) id to new.single() else null
    }
    model.change(made.filter { made -> renamed.none { it.second == made } }.map { it to null },
                 gone.mapNotNull(model::idOf) - renamed.map { it.first }.toSet(), renamed.associate { (id, file) -> id to file.name })
  }
  solution.projectModelView.request.fire(RdSyncModelRequest())
  statuses.solutionSyncStatus.set(true)
  log("project model of ${loaded.path} sent: ${model.size} items")

  // a file the user added in the front end joins the folder item it was added under, and is given to version control
  solution.projectModelTasks.addItems.set { command ->
    model.change(command.items.map { File(it.path) to it.parentId }, emptyList()).forEach { solution.fileSystemModel.attachFile.start(lifetime, it.path, null) }
  }
  // a file the user deleted in the front end leaves the model
  solution.projectModelTasks.exclude.set { command -> model.change(emptyList(), command.items) }
  // a file the user renamed in the front end is renamed in the model
  solution.projectModelTasks.rename.set { command -> model.change(emptyList(), emptyList(), command.items.associate { it.id to it.newName }) }
  // no project here has source generators
  solution.riderSolutionLifecycle.sourceGeneratorsStatus.set(SourceGeneratorsStatus.Ready)
  solution.riderSolutionLifecycle.projectModelMonitorState.set { _ -> "idle: ${loaded.projects.size} projects, ${model.size} items" }
}

/** Sends a project's item, its status loading. */
private fun addProject(solution: Solution, model: ProjectModelItems, parentId: Int, project: ProjectOnDisk, guid: UUID): Int {
  val projectFile = project.projectFile.absoluteFile
  val projectId = model.add(parentId, RdProjectDescriptor(projectFile.parent, false, false, true, true, emptyList(), guid,
                                                          project.name, RdProjectType.Default, RdProjectState.Default, null, null, project.name, RdCustomLocation(projectFile.path), false),
                            projectFile.parentFile)
  solution.projectModelViewStatuses.projectStatuses[projectId] = RdProjectStatus.Loading
  return projectId
}

/** Sends the files under a project's folder and watches it; the project is then loaded. */
private fun loadProject(solution: Solution, model: ProjectModelItems, projectId: Int, project: ProjectOnDisk) {
  val folder = project.projectFile.absoluteFile.parentFile
  for (path in project.files) {
    var itemParent = projectId
    var dir = folder
    for (segment in path.split('/')) {
      dir = File(dir, segment)
      itemParent = model.addFile(itemParent, dir)
    }
  }
  solution.fileSystemModel.watchRoots[folder.path] = RdWatchRootInfo(isRecursive = true, isDirectory = true)
  solution.projectModelViewStatuses.projectStatuses[projectId] = RdProjectStatus.Ready
}
