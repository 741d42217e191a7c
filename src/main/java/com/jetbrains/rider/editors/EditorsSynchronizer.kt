/*
 * Keeps the project-model binding of documents open in backend-driven editors in step with the
 * workspace model. Workspace changes to project-model entities reach the listener class. Depending
 * on a registry flag, it either queues a reload at once or first filters the changes on a
 * background dispatcher and then queues from the EDT. The merging queue collapses bursts of
 * requests into one sync that rebinds the path and project-model id of each frontend document. A
 * boolean property stays false from queueing until the sync ends, and runAfterProjectModelSync
 * waits on it.
 */
package com.jetbrains.rider.editors

import com.intellij.codeWithMe.ClientId
import com.intellij.openapi.application.EDT
import com.intellij.openapi.command.CommandProcessor
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.rd.createNestedDisposable
import com.intellij.openapi.util.registry.Registry
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.platform.backend.workspace.WorkspaceModel
import com.intellij.platform.backend.workspace.WorkspaceModelChangeListener
import com.intellij.platform.workspace.storage.VersionedStorageChange
import com.intellij.util.concurrency.ThreadingAssertions
import com.intellij.util.concurrency.annotations.RequiresEdt
import com.intellij.util.ui.update.MergingUpdateQueue
import com.intellij.util.ui.update.Update
import com.jetbrains.rd.util.reactive.Property
import com.jetbrains.rd.util.reactive.adviseUntil
import com.jetbrains.rdclient.document.getEditorSynchronizer
import com.jetbrains.rdclient.editors.FrontendTextControlHost
import com.jetbrains.rdclient.util.idea.LifetimedProjectComponent
import com.jetbrains.rider.document.RiderDocumentBindingService
import com.jetbrains.rider.document.findBestProjectModelIdForDocument
import com.jetbrains.rider.model.RdFrontendDocumentId
import com.jetbrains.rider.projectView.workspace.ProjectModelEntity
import com.jetbrains.rider.projectView.workspace.getId
import com.jetbrains.rider.projectView.workspace.getProjectModelEntities
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

@Service(Service.Level.PROJECT)
class EditorsSynchronizer(project: Project) : LifetimedProjectComponent(project) {
  private val disposable = componentLifetime.createNestedDisposable()
  /**
   * The timer is not restarted on add, so a steady stream of requests still gets a sync about once
   * per 1000 ms window instead of postponing it forever. The last constructor argument runs
   * updates on the dispatch thread, which syncWithProjectModel and runBlockOnEdt rely on.
   */
  private val syncWithProjectModelQueue =
    MergingUpdateQueue("syncEditorsQueue", 1000, true, MergingUpdateQueue.ANY_COMPONENT, disposable, null, true).setRestartTimerOnAdd(false)

  /**
   * True when no sync is pending; each queued reload sets it to false, and it turns true again
   * after a sync finishes or is postponed under a command.
   */
  private val isProjectModelUpdated = Property(true)

  companion object {
    // Handler for adviseUntil: returning false keeps the subscription while the model is still
    // stale, and returning true after the block runs unsubscribes, so each postponed block runs at
    // most once.
    private inline fun runBlockOnEdt(crossinline function: () -> Unit, isUpdated: Boolean): Boolean {
      if (!isUpdated) {
        return false
      }
      ThreadingAssertions.assertEventDispatchThread()
      function()
      return true
    }
  }

  init {
    // Updates are held and merged instead of being run as soon as they are queued.
    syncWithProjectModelQueue.isPassThrough = false
  }

  internal fun queueReloadModelEditors() {
    if (logger.isTraceEnabled)
      logger.trace("queueReloadModelEditors under ${ClientId.current}")

    // Marked stale before queueing, so any runAfterProjectModelSync call from here on defers its
    // block until this sync ends.
    isProjectModelUpdated.set(false)

    // Merges repeated requests into one sync with the project model
    syncWithProjectModelQueue.queue(object : Update("QueueSyncEditors") {

      override fun run() {
        // If we are currently under command, do not sync; reschedule instead
        val commandProcessor = CommandProcessor.getInstance()
        if (commandProcessor.isCommandInProgress) {
          logger.trace("we are currently under command ${commandProcessor.currentCommandName} so postpone the sync")
          isProjectModelUpdated.set(true) // release block if any waits for it
          // Re-queueing sets the flag back to false and retries after the next merge window.
          queueReloadModelEditors()
          return
        }
        if (logger.isTraceEnabled)
          logger.trace("Calling syncWithProjectModel under ${ClientId.current}")
        syncWithProjectModel()
      }
    })
  }

  /**
   * Runs the block on the caller's thread when no sync is pending; otherwise it runs on the first
   * change reporting true, and never if the component lifetime ends first.
   */
  fun runAfterProjectModelSync(block: () -> Unit) {
    if (isProjectModelUpdated.value) {
      logger.trace("Execute block right away")
      block()
    } else {
      logger.trace("PM in sync. Postpone block execution.")
      isProjectModelUpdated.change.adviseUntil(componentLifetime) { runBlockOnEdt(block, it) }
    }
  }

  @RequiresEdt
  private fun syncWithProjectModel() {
    logger.trace("start syncing model editors...")
    // Editors are taken from FrontendTextControlHost, not from FileEditorManager
    val edtTextControls = FrontendTextControlHost.getInstance(project).editors
    val editorSynchronizers = edtTextControls.mapNotNull { it.getEditorSynchronizer() }.toList()
    val editors = editorSynchronizers.groupBy({it.textControlId.documentId}, { it.editor })

    if (logger.isTraceEnabled) {
      val openEditors = FileEditorManager.getInstance(project).allEditors
      logger.trace("All open editors count: ${openEditors.size}, opened backend editors: ${editors.size}")
    }

    for ((documentId, docs) in editors) {
      // singleOrNull gives null both for zero and for two or more distinct documents, so an id
      // whose editors disagree on the document is skipped.
      val document = docs.map { it.document }.distinct().singleOrNull() ?: continue
      // A document not backed by a file has no path to bind and is skipped.
      val virtualFile = FileDocumentManager.getInstance().getFile(document) ?: continue
      if (documentId is RdFrontendDocumentId) {
        updateDocumentBinding(documentId, virtualFile)
      }
      // Documents which are not from frontend are not updated
    }

    logger.trace("Syncing model editors has been finished")

    // Set even when some documents were skipped, which releases every waiting block.
    isProjectModelUpdated.set(true)
  }

  private fun updateDocumentBinding(documentId: RdFrontendDocumentId, virtualFile: VirtualFile) {
    val projectModelEntities = WorkspaceModel.getInstance(project).getProjectModelEntities(virtualFile, project)
    if (projectModelEntities.isEmpty()) {
      logger.trace("Can't find project model entity for $virtualFile, documentId: $documentId")
      // With no entity, the existing path and id are left unchanged.
      return
    }

    val documentBindingService = RiderDocumentBindingService.getInstance(project)
    val pendingProjectModelId = documentBindingService.getProjectModelId(documentId)

    // Keep the current binding while it still points to one of the file's entities
    val entityIdToUse = if (pendingProjectModelId != null && pendingProjectModelId > 0
                            && projectModelEntities.any { it.getId(project) == pendingProjectModelId }) {
      pendingProjectModelId
    } else {
      // For example, current id 42 with entities 17 and 42 keeps 42, while a null or non-positive
      // id, or 42 with entities 17 and 23, falls back to this choice.
      projectModelEntities.findBestProjectModelIdForDocument(project)
    }

    // An id of 0 is stored as null, so the document is bound to no entity.
    val bestProjectModelId = entityIdToUse.takeIf { it != 0 }
    val path = virtualFile.path
    documentBindingService.updatePath(documentId, path)
    documentBindingService.updateProjectModelId(documentId, bestProjectModelId)
  }

  // Reacts to ProjectModelEntity changes in the workspace model
  class WorkspaceModelEventsListener(val project: Project, val cs: CoroutineScope) : WorkspaceModelChangeListener {
    override fun changed(event: VersionedStorageChange) {
      val changes = event.getChanges(ProjectModelEntity::class.java)

      if (changes.isEmpty()) return

      // With the flag off, every non-empty batch queues a reload directly on the listener's
      // thread, without filtering.
      if (!Registry.`is`("rider.filter.rebind.triggers.enabled")) {
        project.service<EditorsSynchronizer>().queueReloadModelEditors()
        return
      }

      // do heavy filtering here on bg
      // trigger full rebind only if changes are relevant
      cs.launch(Dispatchers.Default) {
        // One relevant change is enough; a batch with only irrelevant changes queues nothing.
        val haveRelevantChange = changes.any { change -> isRelevantChange(change) }
        if (haveRelevantChange) {
          if (logger.isTraceEnabled) {
            buildString {
              append("Queueing reloading of bound documents due to ${changes.size} changes from WorkspaceModel").appendLine()
              changes.forEachIndexed { index, change ->
                if (isRelevantChange(change)) {
                  val oldDescriptor = change.oldEntity?.descriptor
                  val newDescriptor = change.newEntity?.descriptor
                  append("real non analyser non source generator change: ")
                  append("$oldDescriptor -> $newDescriptor")
                  if (index < changes.size - 1) {
                    append("\n")
                  }
                }
              }
            }.also { logger.trace(it) }
          }

          // The queue call and its flag write happen on the EDT, which runBlockOnEdt asserts for
          // waiters.
          withContext(Dispatchers.EDT) {
            project.service<EditorsSynchronizer>().queueReloadModelEditors()
          }
        }
      }
    }

  }
}
