/*
 * A project-level service that mirrors the backend solution analysis model: it tracks which files
 * have visible errors and exposes the analysis state and its setters. ProtocolListener runs when
 * the model extension is created. It registers each file-error entry with the host for that
 * entry's lifetime, and it forwards start, ready and state changes to the usage collector. For
 * each file, the host keeps the set of contexts that have error data. Whenever a context's visible
 * error count changes, the host checks whether any context of that file still has errors and fires
 * errorsRegistered or errorsUnregistered with the file id.
 */
package com.jetbrains.rider.solutionAnalysis

import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.client.ClientProjectSession
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project
import com.jetbrains.rd.protocol.SolutionExtListener
import com.jetbrains.rd.util.addUnique
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.reactive.ISignal
import com.jetbrains.rd.util.reactive.Signal
import com.jetbrains.rd.util.reactive.adviseWithPrev
import com.jetbrains.rd.util.reactive.hasTrueValue
import com.jetbrains.rd.util.reactive.hasValue
import com.jetbrains.rd.util.reactive.valueOrThrow
import com.jetbrains.rider.model.ResourcesUtilizationMode
import com.jetbrains.rider.model.SolutionAnalysisErrors
import com.jetbrains.rider.model.SolutionAnalysisIdWithContext
import com.jetbrains.rider.model.SolutionAnalysisModel
import com.jetbrains.rider.model.solutionAnalysisModel
import com.jetbrains.rider.projectView.solution

@Service(Service.Level.PROJECT)
class SolutionAnalysisHost(val project: Project) {
  companion object {
    fun getInstance(project: Project): SolutionAnalysisHost = project.service<SolutionAnalysisHost>()
    fun getInstance(e: AnActionEvent): SolutionAnalysisHost? = e.project?.service<SolutionAnalysisHost>()
  }

  val model = project.solution.solutionAnalysisModel

  /**
   * Maps a file id to the contexts registered for it. registerErrors adds a context, and the
   * context is removed when its lifetime ends. A set that becomes empty stays in the map and
   * simply yields no errors.
   */
  private val fileIdToContexts = HashMap<Int, MutableSet<String>>()

  val errorsRegistered: ISignal<Int> = Signal()

  private fun registerErrors(lifetime: Lifetime, id: SolutionAnalysisIdWithContext, errors: SolutionAnalysisErrors) {
    // The count passed in is ignored; the whole file's state is recomputed from all of its
    // contexts.
    fun onVisibleErrorCountChanged(error: Int) = notifyErrorState(id.fileId)

    fileIdToContexts.getOrPut(id.fileId) {hashSetOf()}.add(id.context)
    errors.visibleErrorCount.advise(lifetime) { onVisibleErrorCountChanged(it)}
    // When the entry's lifetime ends, the file's error state is recomputed and announced again.
    lifetime.onTermination { onVisibleErrorCountChanged(0) }
    lifetime.onTermination { fileIdToContexts[id.fileId]?.remove(id.context) }
  }

  val errorsUnregistered: ISignal<Int> = Signal()

  private fun notifyErrorState(file: Int) {
    if (projectItemHasErrors(file)) errorsRegistered.fire(file)
    else errorsUnregistered.fire(file)
  }

  fun projectItemHasErrors(id: Int): Boolean {
    // Checks the model's visible error count for every context registered for this file.
    val contexts = fileIdToContexts[id] ?: return false

    // A context counts only if the model still has an entry for it and that entry's visible count
    // is above zero. valueOrThrow throws if the count has no value. For example, context A with 0
    // errors and context B with 2 gives true.
    return contexts.any { model.fileErrors[SolutionAnalysisIdWithContext(id, it)]?.let { errors -> errors.visibleErrorCount.valueOrThrow > 0 } ?: false }
  }

  val hostReady: Boolean get() = model.hostReady.hasValue

  /**
   * Reads return false while the model has no state yet. Writes only send a request to the model,
   * so the getter changes only after the model reports a new state. paused and
   * resourcesUtilizationMode work the same way; the mode falls back to Moderate.
   */
  var enabled
    get() = model.state.valueOrNull?.enabled ?: false
    set(value) {
      model.setEnabled.fire(value)
    }

  var paused
    get() = model.state.valueOrNull?.paused ?: false
    set(value) {
      model.setPaused.fire(value)
    }

  var resourcesUtilizationMode
    get() = model.state.valueOrNull?.resourceUtilizationMode ?: ResourcesUtilizationMode.Moderate
    set(value) {
      model.setResourceUtilizationMode.fire(value)
    }

  val ready: Boolean get() = model.ready.hasTrueValue
  val loaded: Boolean get() = model.loaded.hasTrueValue

  fun pause(lifetime: Lifetime, reason: String) {
    // Adds the reason to the model's pause reasons and removes it again when the lifetime ends.
    model.pauseReasons.addUnique(lifetime, reason)
  }

  internal class ProtocolListener : SolutionExtListener<SolutionAnalysisModel> {

    override fun extensionCreated(lifetime: Lifetime, session: ClientProjectSession, model: SolutionAnalysisModel) {
      fun registerFileErrors(lt: Lifetime, data: Map.Entry<SolutionAnalysisIdWithContext, SolutionAnalysisErrors>) = SolutionAnalysisHost.getInstance(session.project).registerErrors(lt, data.key, data.value)

      // view calls registerFileErrors for each current entry and each added entry. Each call gets
      // a lifetime that ends when that entry is removed or when the extension's lifetime ends.
      model.fileErrors.view(lifetime, ::registerFileErrors)
      model.sweaStarted.advise(lifetime) { SolutionAnalysisCounterUsageCollector.logSweaStart(session.project) }
      model.sendFusData.advise(lifetime) { SolutionAnalysisCounterUsageCollector.logSweaReady(session.project, it) }
      model.state.adviseWithPrev(lifetime){ mayBePrev, current ->
        val prev = mayBePrev.asNullable
        // The first state has no previous value, so both enabled and paused are logged. After
        // that, only flags that changed are logged; a change that flips only paused logs a single
        // paused event.
        if(prev == null) {
          SolutionAnalysisCounterUsageCollector.logSweaEnabled(session.project, current.enabled)
          SolutionAnalysisCounterUsageCollector.logSweaPaused(session.project, current.paused)
        }
        else {
          if(prev.enabled != current.enabled) SolutionAnalysisCounterUsageCollector.logSweaEnabled(session.project, current.enabled)
          if(prev.paused != current.paused) SolutionAnalysisCounterUsageCollector.logSweaPaused(session.project, current.paused)
        }

      }
    }
  }
}
