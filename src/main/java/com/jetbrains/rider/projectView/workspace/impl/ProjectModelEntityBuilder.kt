/*
 * Creates or updates project-model, path-bridging and solution-pointer entities in a mutable
 * entity storage, and pushes changed storage into the workspace model. Each entity helper either
 * modifies the given entity or adds a new one, linking a child to its parent from inside a modify
 * of the parent. The URL helpers work out an item's file URL from its descriptor location and
 * parent entity. The update functions run an action on a builder snapshot and replace the model on
 * the EDT only if the storage version is unchanged, retrying otherwise.
 */
package com.jetbrains.rider.projectView.workspace.impl

import com.intellij.platform.workspace.storage.MutableEntityStorage
import com.intellij.openapi.application.EDT
import com.intellij.openapi.application.edtWriteAction
import com.intellij.openapi.components.serviceAsync
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.progress.runBlockingMaybeCancellable
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Ref
import com.intellij.openapi.vfs.VfsUtilCore
import com.intellij.platform.backend.workspace.WorkspaceModel
import com.intellij.platform.backend.workspace.impl.WorkspaceModelInternal
import com.intellij.platform.workspace.storage.EntitySource
import com.intellij.platform.workspace.storage.url.VirtualFileUrl
import com.intellij.platform.workspace.storage.url.VirtualFileUrlManager
import com.intellij.util.concurrency.ThreadingAssertions
import com.jetbrains.rider.model.RdCustomLocation
import com.jetbrains.rider.model.RdNameLocation
import com.jetbrains.rider.model.RdProjectModelItemDescriptor
import com.jetbrains.rider.projectView.nodes.isDirectoryAware
import com.jetbrains.rider.projectView.workspace.ProjectModelEntity
import com.jetbrains.rider.projectView.workspace.ProjectModelPathBridgingEntity
import com.jetbrains.rider.projectView.workspace.SolutionPointerEntity
import com.jetbrains.rider.projectView.workspace.isDirectory
import com.jetbrains.rider.projectView.workspace.modifyProjectModelEntity
import com.jetbrains.rider.projectView.workspace.modifyProjectModelPathBridgingEntity
import com.jetbrains.rider.projectView.workspace.modifySolutionPointerEntity
import com.jetbrains.rider.projectView.workspace.solutionPointerEntity
import com.jetbrains.rider.services.LowMemoryDialogService
import java.lang.invoke.MethodHandles
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Runs a non-suspending storage update [block] where a suspending one is expected
 */
@Suppress("RedundantSuspendModifier")
internal suspend fun suspendConversion(block: MutableEntityStorage.() -> Unit, storage: MutableEntityStorage) {
    // Calls block on storage and nothing more.
    block(storage)
}

internal fun MutableEntityStorage.addOrUpdatePathBridgingProjectModelEntity(
  entity: ProjectModelPathBridgingEntity?,
  urls: List<VirtualFileUrl>,
  parentEntity: ProjectModelEntity?
): ProjectModelPathBridgingEntity {
  return if (entity != null) {
    if (parentEntity != null) {
      // The parent is modified so its builder (this) can be assigned as bridgesFrom of the entity
      // being changed.
      modifyProjectModelPathBridgingEntity(entity) child@{
        modifyProjectModelEntity(parentEntity) {
          this@child.bridgesFrom = this
          this@child.urls = urls.toMutableList()
        }
      }
    }
    else {
      // Without a parent, only the URLs change and the existing bridgesFrom link stays.
      modifyProjectModelPathBridgingEntity(entity) {
        this.urls = urls.toMutableList()
      }
    }

  }
  else {
    if (parentEntity != null) {
      // Set inside the modify block, because addEntity must run there to link the new entity to
      // the parent's builder.
      var currentPathBridgingEntity: ProjectModelPathBridgingEntity? = null
      modifyProjectModelEntity(parentEntity) parent@{
        currentPathBridgingEntity = addEntity(ProjectModelPathBridgingEntity(urls, WorkspaceModelUpdater.RiderBackendEntitySource) {
          this.bridgesFrom = this@parent
        })
      }

      // Throws if the modify block did not set the entity.
      currentPathBridgingEntity ?: error("Unable to add path bridging entity")
    }
    else {
      // Added with no bridgesFrom link.
      addEntity(ProjectModelPathBridgingEntity(urls, WorkspaceModelUpdater.RiderBackendEntitySource))
    }
  }
}

internal fun MutableEntityStorage.addOrUpdateProjectModelEntity(
  entity: ProjectModelEntity?,
  descriptor: RdProjectModelItemDescriptor,
  url: VirtualFileUrl?,
  alternativeUrls: List<VirtualFileUrl>,
  parentEntity: ProjectModelEntity?,
  entitySource: EntitySource
): ProjectModelEntity {
  val result =
    if (entity != null) {
      if (parentEntity != null) {
        // Same nesting as for path-bridging entities: the parent's builder becomes parentEntity of
        // the modified entity.
        modifyProjectModelEntity(entity) child@{
          modifyProjectModelEntity(parentEntity) {
            this@child.descriptor = descriptor
            this@child.url = url
            this@child.parentEntity = this
            this@child.alternativeUrls = alternativeUrls.toMutableList()
            this@child.entitySource = entitySource
          }
        }
      }
      else {
        // With no parent given, the entity's current parent link is kept.
        modifyProjectModelEntity(entity) {
          this.descriptor = descriptor
          this.url = url
          this.alternativeUrls = alternativeUrls.toMutableList()
          this.entitySource = entitySource
        }
      }
    }
    else {
      if (parentEntity != null) {
        // Ref carries the added entity out of the modify block; the !! below expects the block to
        // have set it.
        val ref = Ref.create<ProjectModelEntity>()
        modifyProjectModelEntity(parentEntity) parent@{
          ref.set(addEntity(ProjectModelEntity(descriptor, alternativeUrls, entitySource) {
            this.descriptor = descriptor
            this.url = url
            this.parentEntity = this@parent
          }))
        }

        ref.get()!!
      }
      else {
        addEntity(ProjectModelEntity(descriptor, alternativeUrls, entitySource) {
          this.descriptor = descriptor
          this.url = url
          // A new root starts with no children.
          this.childrenEntities = emptyList()
        })
      }
    }
  return result
}

internal fun MutableEntityStorage.addOrUpdateSolutionPointerEntity(entity: ProjectModelEntity) {
  // singleOrNull yields null when there is no pointer and also when there are several; either way
  // the else branch creates a new one.
  val pointer = entities(SolutionPointerEntity::class.java).singleOrNull()
  if (pointer != null) {
    modifyProjectModelEntity(entity) root@{
      modifySolutionPointerEntity(pointer) {
        // Points the existing pointer at entity.
        solutionEntity = this@root
      }
    }
  }
  else {
    modifyProjectModelEntity(entity) {
      // Attaches a new pointer to entity.
      this.solutionPointerEntity = SolutionPointerEntity(WorkspaceModelUpdater.RiderBackendEntitySource)
    }
  }
}

internal fun VirtualFileUrlManager.calculateVirtualFileUrl(descriptor: RdProjectModelItemDescriptor, parent: ProjectModelEntity?): VirtualFileUrl? {
  val location = descriptor.location
  when (location) {
    is RdCustomLocation -> {
      val customLocation = location.customLocation
      // An empty custom location means the item has no URL.
      if (customLocation.isEmpty()) return null
      val path = VfsUtilCore.pathToUrl(customLocation)
      return getOrCreateFromUrl(path)
    }
    is RdNameLocation -> {
      if (parent == null) return null
      var parentUrl = parent.url ?: return null
      if (!parent.isDirectory) {
        parentUrl = parentUrl.parent ?: return null
      }
      return when (descriptor.name) {
        "." -> parentUrl
        ".." -> parentUrl.parent
        else -> parentUrl.append(descriptor.name)
      }
    }
    else -> {}
  }
  return null
}

internal fun VirtualFileUrlManager.calculateAlternativeVirtualFileUrls(
  descriptor: RdProjectModelItemDescriptor,
  url: VirtualFileUrl?,
): List<VirtualFileUrl> {
  if (url != null && descriptor.isDirectoryAware() == true) {
    val parentUrl = url.parent
    if (parentUrl != null) {
      return listOf(parentUrl)
    }
  }
  return emptyList()
}

@Deprecated("Consider using updateWorkspaceModelSuspending")
internal fun updateWorkspaceModelFromBackground(workspaceModel: WorkspaceModel, description: String, project: Project, logger: Logger, action: (MutableEntityStorage) -> Unit) {
  // Fails unless called on a background thread with no read access, since
  // runBlockingMaybeCancellable blocks that thread.
  ThreadingAssertions.assertNoReadAccess()
  ThreadingAssertions.assertBackgroundThread()

  runBlockingMaybeCancellable {
    updateWorkspaceModelSuspending(project, description, action)
  }
}

internal suspend fun updateWorkspaceModelSuspending(project: Project, description: String, action: (MutableEntityStorage) -> Unit) {
  withContext(Dispatchers.Default) {
    // Repeats until an attempt commits, with a fresh snapshot each time.
    while (!tryUpdateWorkspaceModelSuspending(project, description, action)) {
      Logger.getInstance(MethodHandles.lookup().lookupClass()).info("Can not apply prototype workspace model, try one more time")
    }
  }
}

// Returns false when the storage changed since the snapshot was taken or memory ran out.
private suspend fun tryUpdateWorkspaceModelSuspending(project: Project, description: String, action: suspend (MutableEntityStorage) -> Unit): Boolean {
  return try {
    val workspaceModel = project.serviceAsync<WorkspaceModel>() as WorkspaceModelInternal
    // The action changes this builder, not the live storage; nothing is visible until
    // replaceWorkspaceModel.
    val snapshot = workspaceModel.getBuilderSnapshot()
    action(snapshot.builder)
    val storageReplacement = snapshot.storageReplacement
    withContext(Dispatchers.EDT) {
      // A differing version means another change was committed after the snapshot was taken; this
      // attempt is dropped so the caller retries on current storage.
      if (storageReplacement.version == workspaceModel.entityStorage.version) {
        edtWriteAction {
          workspaceModel.replaceWorkspaceModel(description, storageReplacement)
        }
      }
      else {
        false
      }
    }
  }
  catch (e: OutOfMemoryError) {
    // Shows the low-memory dialog, then returns false, so updateWorkspaceModelSuspending tries
    // again.
    LowMemoryDialogService.getInstance(project).showDialog()
    false
  }
}
