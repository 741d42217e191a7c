package com.jetbrains.rider.projectView.workspace.impl

import com.intellij.platform.workspace.storage.MutableEntityStorage

/** The kinds of project model updates, timed separately by [OperationProfiler]. */
enum class Operation {
  Add,
  Remove,
  ExpandCompleted
}

/**
 * How the backend's project model requests reach the workspace model: collected into a builder of its own
 * until the first full sync ([InitialUpdateStrategy]), applied in batches afterwards ([LiveUpdateStrategy]).
 */
internal interface UpdateStrategy {
  /** True when no update is waiting or running. */
  val isReady: Boolean

  /** Asks the views to refresh the item [id] (all items when null). */
  fun refresh(id: Int?)

  /** While [cookie] is set, a bulk change is under way and updates wait. */
  fun updateCookie(cookie: Boolean)

  fun updateProjectModel(op: Operation, updater: (MutableEntityStorage) -> Unit)

  /** Applies what is waiting as soon as it can. */
  fun processEventsIfPossible()

  /** Runs [action] once the model is ready. */
  fun doWhenReady(action: () -> Unit)

  fun dump(): String
  fun dumpStats(): String
}

/** A duration in nanoseconds as milliseconds with one decimal, e.g. "12.5". */
internal fun formatMs(nanos: Long): String = String.format(java.util.Locale.ROOT, "%.1f", nanos / 1_000_000.0)
