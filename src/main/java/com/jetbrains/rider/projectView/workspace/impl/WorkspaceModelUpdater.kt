/*
 * Applies project-model requests that arrive from the backend over the protocol to the IDE
 * workspace model, one service per project. ProtocolListener subscribes to the model's request
 * signal on the service's scheduler and routes each request to an add, remove, expand, refresh,
 * cookie or sync handler. Every edit goes through the current UpdateStrategy. It starts as
 * InitialUpdateStrategy, which collects into an initial builder, and is replaced once by
 * LiveUpdateStrategy after the initial sync catches up. performUpdateOn applies a queued batch of
 * edits in one model update, then refreshes the affected view nodes and runs pending ready actions
 * on the EDT.
 */
package com.jetbrains.rider.projectView.workspace.impl

import com.intellij.ide.IdeEventQueue
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.client.ClientProjectSession
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.progress.ProcessCanceledException
import com.intellij.openapi.project.Project
import com.intellij.platform.backend.workspace.WorkspaceModel
import com.intellij.platform.workspace.storage.MutableEntityStorage
import com.intellij.platform.workspace.storage.url.VirtualFileUrl
import com.intellij.util.concurrency.annotations.RequiresBackgroundThread
import com.jetbrains.rd.platform.diagnostics.getFullKey
import com.jetbrains.rd.platform.diagnostics.sendStructuredLog
import com.jetbrains.rd.platform.util.idea.LifetimedService
import com.jetbrains.rd.protocol.SolutionExtListener
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.reactive.Property
import com.jetbrains.rider.model.ProjectModelView
import com.jetbrains.rider.model.RdAddOrUpdateRequest
import com.jetbrains.rider.model.RdExpandCompletedRequest
import com.jetbrains.rider.model.RdProjectDescriptor
import com.jetbrains.rider.model.RdProjectModelItemDescriptor
import com.jetbrains.rider.model.RdProjectViewRequest
import com.jetbrains.rider.model.RdRemoveRequest
import com.jetbrains.rider.model.RdSolutionDescriptor
import com.jetbrains.rider.model.RdSyncModelRequest
import com.jetbrains.rider.model.RdSyncPrototypeRequest
import com.jetbrains.rider.model.RdUpdateCookieRequest
import com.jetbrains.rider.model.RdUpdateViewRequest
import com.jetbrains.rider.projectView.ProjectModelStatuses
import com.jetbrains.rider.projectView.ProjectModelViewUpdater
import com.jetbrains.rider.projectView.fus.SolutionLifecycleCollector
import com.jetbrains.rider.projectView.workspace.ProjectModelEntity
import com.jetbrains.rider.projectView.workspace.PROJECT_MODEL_ID_MAPPING_IDENTIFIER
import com.jetbrains.rider.projectView.workspace.RiderEntitySource
import com.jetbrains.rider.projectView.workspace.getId
import com.jetbrains.rider.projectView.workspace.getSolutionEntity
import com.jetbrains.rider.services.showBackgroundProgress
import com.jetbrains.rider.settings.RdClientDotnetBundle
import kotlinx.coroutines.CoroutineScope
import java.util.concurrent.CancellationException
import com.intellij.openapi.application.EDT
import com.jetbrains.rider.projectView.workspace.getProjectModelEntity
import com.jetbrains.rider.projectView.workspace.rootEntities
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

@Service(Service.Level.PROJECT)
class WorkspaceModelUpdater(private val project: Project, val scope: CoroutineScope) : LifetimedService() {
  private val virtualFileUrlManager = WorkspaceModel.getInstance(project).virtualFileUrlManager
  private val virtualFileRefresher = WorkspaceVirtualFileRefresher.getInstance(project)
  /**
   * Requests are delivered on this scheduler, and syncIfPossible keeps flushing the event queue
   * until it reports idle.
   */
  private val scheduler = WorkspaceModelUpdaterSchedulerClosure(this)
  /**
   * Mutable: swapped once from the initial to the live strategy by switchToLiveStrategy on the
   * dispatch thread; all node edits are routed through whichever strategy is current.
   */
  private var strategy: UpdateStrategy = InitialUpdateStrategy()

  /**
   * Becomes true only at the end of switchToLiveStrategy, after the queued ready actions have run.
   */
  val isLiveMode: Property<Boolean> = Property(false)
  val isReady: Boolean get() = strategy.isReady

  /**
   * Hands the edit to the strategy as an Add operation; the strategy decides when the lambda runs
   * against a builder.
   */
  @RequiresBackgroundThread
  private fun addOrUpdateNode(id: Int, parentId: Int?, descriptor: RdProjectModelItemDescriptor) {
    strategy.updateProjectModel(Operation.Add) {
      addOrUpdateEntity(parentId, this@WorkspaceModelUpdater, descriptor, id, it)
    }
  }

  /**
   * Recomputes URLs for every descendant of parentEntity after its URL changed. Each child's URL
   * is derived from its descriptor and the already-updated parent, and the child is rewritten only
   * when that URL differs.
   */
  private fun rebindChildrenUrls(builder: MutableEntityStorage, parentEntity: ProjectModelEntity) {
    with (parentEntity) {
      for (child in childrenEntities) {
        val entity = child.descriptor
        val url = virtualFileUrlManager.calculateVirtualFileUrl(entity, parentEntity)
        val alternativeUrls = virtualFileUrlManager.calculateAlternativeVirtualFileUrls(entity, url)

        // The rewritten or unchanged child becomes the parent for the recursive call, so
        // grandchildren are computed against the new URL.
        val entityAndUrl = if (child.url != url) {
          builder.addOrUpdateProjectModelEntity(child, child.descriptor, url, alternativeUrls, parentEntity, child.entitySource)
        }
        else {
          child
        }

        if (entity is RdProjectDescriptor) {
          // Collects directories above the solution folder. For a solution at /w/src/App.sln the
          // walk starts at /w and climbs until it reaches the parent's URL or runs out of parents.
          val parents = mutableListOf<VirtualFileUrl>()
          val solutionEntity = builder.getSolutionEntity()
          var curr = solutionEntity?.url?.parent?.parent
          while (curr != null && curr != parentEntity.url) {
            parents.add(curr)
            curr = curr.parent
          }

          child.possibleBridge?.let {
            builder.addOrUpdatePathBridgingProjectModelEntity(it, parents, entityAndUrl)
          }
        }

        // Recursion depth equals the depth of the subtree under the rebound node.
        rebindChildrenUrls(builder, entityAndUrl)
      }
    }
  }

  /**
   * Removes every entity mapped to the backend id; must run off the dispatch thread.
   */
  private fun removeNode(id: Int) {
    ApplicationManager.getApplication().assertIsNonDispatchThread()
    strategy.updateProjectModel(Operation.Remove) {
      removeEntitiesById(id, it)
    }
  }

  /**
   * Marks expansion of the nodes mapped to this id as completed, through the strategy as an
   * ExpandCompleted operation.
   */
  private fun expandCompleted(id: Int) {
    ApplicationManager.getApplication().assertIsNonDispatchThread()
    strategy.updateProjectModel(Operation.ExpandCompleted) {
      expandCompletedEntities(id, this, it)
    }
  }

  /**
   * Returns early when the initializer is applicable, when the live strategy is already active, or
   * when the initial builder is missing or holds no solution entity.
   */
  private fun syncPrototype() {
    ApplicationManager.getApplication().assertIsNonDispatchThread()
    if (WorkspaceModelInitializer.getInstance(project).isApplicable) {
      return
    }
    val strategy = this.strategy as? InitialUpdateStrategy ?: return
    val prototypeBuilder = strategy.initialBuilder ?: return
    val solutionEntity = prototypeBuilder.getSolutionEntity() ?: return
    LOG.info("Sync prototype started...")
    val activity = SolutionLifecycleCollector.workspaceModelPreparePrototypeActivity.started(project)
    try {
      updateWorkspaceModelFromBackground(WorkspaceModel.getInstance(project), "Sync prototype", project, LOG) {
        val logKey = "WorkspaceModel.SyncPrototype"
        val startTime = System.nanoTime()
        // The outcome is logged once: either on failure/cancellation or after completion
        var failed = false
        try {
          try {
            // With no solution entity in the model, the prototype's persistent backend entities
            // replace the existing ones wholesale; otherwise the two trees are merged. Transient
            // entities are not replaced here.
            val currentSolutionEntity = it.getSolutionEntity()
            if (currentSolutionEntity == null) {
              it.replaceBySource({ source -> source is RiderBackendEntitySource }, prototypeBuilder)
            }
            else {
              WorkspaceModelInitializer.getInstance(project).merge(prototypeBuilder, solutionEntity, it, currentSolutionEntity)
            }
          }
          catch (e: Throwable) {
            // Cancellation is logged as Cancelled and any other throwable as Exception; it is
            // rethrown so the model update fails.
            val outcome = if (e !is ProcessCanceledException && e !is CancellationException) "Exception" else "Cancelled"
            failed = true
            // Nanoseconds are divided by 1E06 and truncated, so 2_500_000 ns is logged as 2ms.
            LOG.sendStructuredLog("<$outcome> \"${getFullKey(logKey)}\"  time=${((System.nanoTime() - startTime) / 1E06).toLong()}ms\u200b\u200c\u200b")
            throw e
          }
        }
        finally {
          if (!failed) {
            LOG.sendStructuredLog("<Measured> \"${getFullKey(logKey)}\"  time=${((System.nanoTime() - startTime) / 1E06).toLong()}ms\u200b\u200c\u200b")
          }
        }
      }
      // View updates must run on the dispatch thread; invokeAndWait blocks this background thread
      // until they finish.
      ApplicationManager.getApplication().invokeAndWait {
        fireViewUpdates(this@WorkspaceModelUpdater)
      }
    }
    finally { if(!project.isDisposed) activity.finished() }
    checkSolutionEntityAfterSync()
    LOG.info("Sync prototype finished")
  }

  /**
   * Does nothing once the live strategy is installed, so a repeated sync request is ignored.
   */
  @RequiresBackgroundThread
  private fun runInitialSync() {
    val strategy = strategy as? InitialUpdateStrategy ?: return

    // Polls every 10 ms with no timeout until global sync is allowed again.
    while (WorkspaceGlobalListener.syncProhibited) {
      Thread.sleep(10)
    }

    val startTime = System.nanoTime()
    LOG.info("Sync started...")
    val activity = SolutionLifecycleCollector.workspaceModelCatchingUpActivity.started(project)
    try {
      showBackgroundProgress(project, RdClientDotnetBundle.message("progress.title.catching.up")) {
        catchUpWithBackend(this@WorkspaceModelUpdater, strategy)
      }
      // The strategy swap and view refresh run on the dispatch thread; this call blocks until they
      // are done.
      ApplicationManager.getApplication().invokeAndWait {
        switchToLiveStrategy(this@WorkspaceModelUpdater, strategy)
      }
    }
    finally { if(!project.isDisposed)activity.finished() }
    SolutionLifecycleCollector.logStartupProjectsCount(project)
    checkSolutionEntityAfterSync()
    val endTime = System.nanoTime()
    LOG.info("Sync finished in ${formatMs(endTime - startTime)} ms")
  }

  companion object {
    /**
     * Id of the solution entity; performUpdateOn treats 0 in its refresh set as a request for a
     * full view update.
     */
    const val SOLUTION_ENTITY_REF: Int = 0

    fun getInstance(project: Project): WorkspaceModelUpdater = project.service()

    /**
     * Throws when parentId is given but maps to no entity or to more than one, because
     * singleOrNull yields null in both cases.
     */
    private fun addOrUpdateEntity(parentId: Int?, updater: WorkspaceModelUpdater, descriptor: RdProjectModelItemDescriptor, id: Int, builder: MutableEntityStorage) {
      val mutableExternalMapping = builder.getMutableExternalMapping<Int>(PROJECT_MODEL_ID_MAPPING_IDENTIFIER)
      val parentEntity = if (parentId != null) {
        mutableExternalMapping.getEntities(parentId).filterIsInstance<ProjectModelEntity>().singleOrNull()
        ?: throw IllegalStateException("Could not find parent node with id=${parentId}")
      }
      else {
        null
      }

      val url = updater.virtualFileUrlManager.calculateVirtualFileUrl(descriptor, parentEntity)
      val alternativeUrls = updater.virtualFileUrlManager.calculateAlternativeVirtualFileUrls(descriptor, url)

      val existingEntity = mutableExternalMapping.getEntities(id).filterIsInstance<ProjectModelEntity>().singleOrNull()
      val hasExistingEntityWithDifferentUrl = existingEntity != null && existingEntity.url != url

      // A root is persistent; a child of a lazily loading parent is transient, and transience
      // propagates to all its descendants. For example, the grandchild of a lazy folder is
      // transient through the third branch.
      val entitySource = when {
        parentEntity == null -> RiderBackendEntitySource
        parentEntity.descriptor.loadChildrenLazily -> RiderBackendTransientEntitySource
        parentEntity.entitySource is RiderBackendTransientEntitySource -> RiderBackendTransientEntitySource
        else -> RiderBackendEntitySource
      }

      val added = builder.addOrUpdateProjectModelEntity(existingEntity, descriptor, url, alternativeUrls, parentEntity, entitySource)
      // Links the entity to the backend id, so later remove and expand requests can find it.
      mutableExternalMapping.addMapping(added, id)

      WorkspaceEntityExpandSupport.getInstance(updater.project).onNodeAddedOrUpdated(builder, added)
      if (descriptor is RdSolutionDescriptor) {
        builder.addOrUpdateSolutionPointerEntity(added)
      }

      val solutionEntity = builder.getSolutionEntity()
      // Bridging URLs are registered only for projects that have no bridge yet and only once a
      // solution entity exists.
      if (solutionEntity != null && descriptor is RdProjectDescriptor && added.possibleBridge == null) {
        builder.registerUrlsToParentEntityUrlAsBridgingProjectEntities(solutionEntity, added)
      }

      // Only a node that already existed under a different URL has its children rebound; new nodes
      // have no children yet.
      if (hasExistingEntityWithDifferentUrl) {
        LOG.info("Rebind children urls for ${added.name}...")
        updater.rebindChildrenUrls(builder, added)
      }

      updater.virtualFileRefresher.register(added)
    }

    /**
     * A no-op when no entity is mapped to the id.
     */
    private fun removeEntitiesById(id: Int, builder: MutableEntityStorage) {
      val externalMapping = builder.getExternalMapping<Int>(PROJECT_MODEL_ID_MAPPING_IDENTIFIER)

      for (entity in externalMapping.getEntities(id)) {
        builder.removeEntity(entity)
      }
    }

    private fun expandCompletedEntities(id: Int, updater: WorkspaceModelUpdater, builder: MutableEntityStorage) {
      val externalMapping = builder.getExternalMapping<Int>(PROJECT_MODEL_ID_MAPPING_IDENTIFIER)

      for (entity in externalMapping.getEntities(id)) {
        // Every entity mapped to the id is treated as a ProjectModelEntity.
        WorkspaceEntityExpandSupport.getInstance(updater.project).expandCompleted(builder, entity as ProjectModelEntity)
      }
    }

    /**
     * Skipped after disposal. A full view update always fires, and on a cold start the views are
     * also prepared for first display.
     */
    private fun fireViewUpdates(updater: WorkspaceModelUpdater) {
      if (updater.project.isDisposed) return

      ProjectModelViewUpdater.fireUpdate(updater.project) { it.updateAll() }
      if (WorkspaceModelInitializer.getInstance(updater.project).isColdStart) {
        ProjectModelViewUpdater.fireUpdate(updater.project) { it.prepareFirstTime() }
      }
    }

    /**
     * Validates the frontend model against the initial builder's solution, then replaces all
     * persistent and transient backend entities with the builder's content. Entities from other
     * sources are left untouched.
     */
    private fun catchUpWithBackend(updater: WorkspaceModelUpdater, strategy: InitialUpdateStrategy) {
      val currentWorkspaceModel = WorkspaceModel.getInstance(updater.project)
      WorkspaceModelInitializer.getInstance(updater.project).validateFrontendWorkspaceModel(currentWorkspaceModel.getSolutionEntity(), strategy.initialBuilder.getSolutionEntity())
      updateWorkspaceModelFromBackground(currentWorkspaceModel, "Catching up", updater.project, LOG) {
        val logKey = "WorkspaceModel.SyncFull"
        val startTime = System.nanoTime()
        // The outcome is logged once: either on failure/cancellation or after completion
        var failed = false
        try {
          try {
            it.replaceBySource({ source -> source is RiderBackendEntitySource || source is RiderBackendTransientEntitySource }, strategy.initialBuilder)
          }
          catch (e: Throwable) {
            val outcome = if (e !is ProcessCanceledException && e !is CancellationException) "Exception" else "Cancelled"
            failed = true
            LOG.sendStructuredLog("<$outcome> \"${getFullKey(logKey)}\"  time=${((System.nanoTime() - startTime) / 1E06).toLong()}ms\u200b\u200c\u200b")
            throw e
          }
        }
        finally {
          if (!failed) {
            LOG.sendStructuredLog("<Measured> \"${getFullKey(logKey)}\"  time=${((System.nanoTime() - startTime) / 1E06).toLong()}ms\u200b\u200c\u200b")
          }
        }
      }
    }

    /**
     * Order matters here. Statuses and views are refreshed first. The old strategy's stats are
     * logged before the swap. Queued ready actions run after the swap so they see the live
     * strategy, and listeners are notified last.
     */
    private fun switchToLiveStrategy(updater: WorkspaceModelUpdater, strategy: InitialUpdateStrategy) {
      if (updater.project.isDisposed) return

      ProjectModelStatuses.getInstance(updater.project).afterProjectModelUpdate()

      ProjectModelViewUpdater.fireUpdate(updater.project) {
        it.updateAll()
      }

      LOG.info("Replacing strategy. Initial strategy statistics: \n${updater.strategy.dumpStats()}")
      updater.strategy = LiveUpdateStrategy(updater.project, updater.scope)

      // Each action is isolated, so a failing one is logged and the rest still run.
      for (action in strategy.actionsOnReady) {
        try {
          action()
        }
        catch (e: Throwable) {
          LOG.error(e)
        }
      }
      updater.isLiveMode.set(true)

      WorkspaceGlobalListener.fireEvents { syncModelReady(updater.project) }
    }
  }

  /**
   * Source for backend entities kept across syncs; replaced by both syncPrototype and
   * catchUpWithBackend.
   */
  object RiderBackendEntitySource : RiderEntitySource

  /**
   * Source for children of lazily loaded nodes and their descendants; replaced only by
   * catchUpWithBackend.
   */
  object RiderBackendTransientEntitySource : RiderEntitySource

  /**
   * Reports a missing solution entity or a missing id as logged errors rather than exceptions, and
   * skips the check after disposal.
   */
  private fun checkSolutionEntityAfterSync() {
    if (project.isDisposed) {
      return
    }
    val entity = WorkspaceModel.getInstance(project).getSolutionEntity()
    if (entity == null) {
      Logger.getInstance(WorkspaceModel::class.java).error("There is no solution entity after sync")
    }
    else {
      if (entity.getId(project) == null) {
        Logger.getInstance(WorkspaceModel::class.java).error("There is no ID for the solution entity after sync")
      }
    }
  }

  /**
   * Subscribes to backend requests when the protocol extension is created; delivery happens on the
   * updater's scheduler for the extension's lifetime.
   */
  class ProtocolListener : SolutionExtListener<ProjectModelView> {
    override fun extensionCreated(lifetime: Lifetime, session: ClientProjectSession, model: ProjectModelView) {
      val service = getInstance(session.project)
      val scheduler = service.scheduler

      model.request.adviseOn(lifetime, scheduler) {
        dispatchRequest(service, it)
      }
    }

    /**
     * Maps each request type to its handler. Sync requests block the scheduler thread until they
     * complete.
     */
    private fun dispatchRequest(updater: WorkspaceModelUpdater, request: RdProjectViewRequest) {
      LOG.trace("Request: $request")
      when (request) {
        is RdAddOrUpdateRequest -> updater.addOrUpdateNode(request.item.id, request.item.parentId, request.item.descriptor)
        is RdRemoveRequest -> updater.removeNode(request.itemId)
        is RdUpdateViewRequest -> updater.strategy.refresh(request.itemId)
        is RdUpdateCookieRequest -> updater.strategy.updateCookie(request.cookie)
        is RdSyncPrototypeRequest -> updater.syncPrototype()
        is RdSyncModelRequest -> updater.runInitialSync()
        is RdExpandCompletedRequest -> updater.expandCompleted(request.itemId)
      }
    }
  }

  /**
   * Dispatch thread only: runs the action immediately when ready, otherwise queues it with the
   * current strategy.
   */
  fun doWhenReady(action: () -> Unit) {
    ApplicationManager.getApplication().assertIsDispatchThread()

    if (isReady) {
      action()
    }
    else {
      strategy.doWhenReady(action)
    }
  }

  /**
   * Pumps the IDE event queue until the scheduler has no pending work, then lets the strategy
   * apply what it has collected.
   */
  fun syncIfPossible() {
    ApplicationManager.getApplication().assertIsDispatchThread()
    while (!scheduler.idle) {
      IdeEventQueue.getInstance().flushQueue()
    }
    strategy.processEventsIfPossible()
  }

  /**
   * Same as syncIfPossible, but suspends on the scheduler flush instead of pumping the event
   * queue.
   */
  suspend fun syncIfPossibleSuspending() {
    ApplicationManager.getApplication().assertIsDispatchThread()

    scheduler.flushSuspending()
    strategy.processEventsIfPossible()
  }

  fun dumpCurrentState(): String {
    ApplicationManager.getApplication().assertIsDispatchThread()

    return strategy.dump()
  }
}

internal val LOG: Logger = Logger.getInstance(WorkspaceModelUpdater::class.java)

/**
 * Applies the queued edits in one workspace-model update, then refreshes views and runs ready
 * actions on the EDT. The activity is finished even on failure, unless the project was disposed.
 */
internal suspend fun performUpdateOn(
    project: Project,
    updateQueue: List<Pair<Operation, (MutableEntityStorage) -> Unit>>,
    actionsOnReady: List<() -> Unit>,
    refreshEntities: HashSet<Int>,
    profiler: OperationProfiler
) {
    val workspaceModel = WorkspaceModel.getInstance(project)

    val runFUS = SolutionLifecycleCollector.workspaceModelUpdateActivity
    val analysisActivity = runFUS.started(project)
    try {
        // An empty queue skips the model update but still refreshes views and runs actions.
        if (updateQueue.any()) {
            val reportMessage = "Apply ${updateQueue.size} changes to workspace model"
            updateWorkspaceModelSuspending(project, reportMessage) { builder ->
                LOG.measured("WorkspaceModel.Update", reportMessage) {
                    // Edits run in queue order on the same builder; the profiler records
                    // nanoseconds per operation type, and batch stats are reset after being
                    // logged.
                    for ((op, update) in updateQueue) {
                        val timestamp = System.nanoTime()
                        update(builder)
                        profiler.report(op, System.nanoTime() - timestamp)
                    }
                }
                LOG.info("Update finished:\n" + profiler.dumpStats())
                profiler.resetBatchStats()
            }
        }

        withContext(Dispatchers.EDT) {
            LOG.measured("ProjectModelView: refresh entities") {
                // Ids reported by the statuses service join the refresh set before it is
                // inspected.
                refreshEntities.addAll(ProjectModelStatuses.getInstance(project).afterProjectModelUpdate())
                if (refreshEntities.contains(0)) {
                    ProjectModelViewUpdater.fireUpdate(project) { it.updateAll() }
                } else {
                    // Ids with no entity are dropped; the rest are reduced by rootEntities, and
                    // each resulting entity is updated together with its children.
                    val entitiesToUpdate = refreshEntities.mapNotNull { workspaceModel.getProjectModelEntity(it) }.rootEntities
                    ProjectModelViewUpdater.fireUpdate(project) { pmVU ->
                        entitiesToUpdate.forEach { pmVU.updateWithChildren(it) }
                    }
                }
            }

            LOG.measured("ProjectModelView: actions on ready") {
                // Each action is isolated, so one failure is logged without stopping the others.
                actionsOnReady.forEach {
                    try {
                        it()
                    } catch (e: Throwable) {
                        LOG.error(e)
                    }
                }
            }
        }
    }
    finally {
        if (!project.isDisposed) {
            analysisActivity.finished()
        }
    }
}

/**
 * Integer division truncates, so 1_999_999 ns becomes 1 ms.
 */
internal fun Long.toMillis() = this / 1_000_000

// Sends a structured log entry with the time spent in [action], marking whether it finished, failed or was cancelled
private inline fun <T> Logger.measured(key: String, message: String? = null, action: () -> T): T {
    val startTime = System.nanoTime()
    val result = try {
        action()
    } catch (e: Throwable) {
        // Failure is logged once with the elapsed time and rethrown, so the success entry below is
        // never written for it.
        val status = if (e !is ProcessCanceledException && e !is CancellationException) "Exception" else "Cancelled"
        sendStructuredLog(
            "<" + status + "> \"" + getFullKey(key) + "\" " + (message ?: "") + " time=" +
                ((System.nanoTime() - startTime) / 1E06).toLong() + "ms\u200b\u200c\u200b"
        )
        throw e
    }
    // Reached only when the action returned normally.
    sendStructuredLog(
        "<Measured> \"" + getFullKey(key) + "\" " + (message ?: "") + " time=" +
            ((System.nanoTime() - startTime) / 1E06).toLong() + "ms\u200b\u200c\u200b"
    )
    return result
}
