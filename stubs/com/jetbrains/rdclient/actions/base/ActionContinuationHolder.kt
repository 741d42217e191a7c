// Stand-in for the host client's holder of what follows an action: while an action runs, work it hands over
// (setContinuation) runs after it, in order.
package com.jetbrains.rdclient.actions.base

class ActionContinuationHolder {
  private val continuations = mutableListOf<suspend () -> Unit>()

  fun setContinuation(continuation: suspend () -> Unit) {
    continuations.add(continuation)
  }

  /** Runs what was handed over, oldest first, and forgets it. */
  suspend fun runContinuations() {
    val all = continuations.toList()
    continuations.clear()
    all.forEach { it() }
  }
}

private val currentHolder = ThreadLocal<ActionContinuationHolder?>()

/** The holder of the action running on this thread, null outside an action. */
fun getActionContinuationHolder(): ActionContinuationHolder? = currentHolder.get()

/** Runs [action] with [holder] as the running action's holder. */
fun <T> withActionContinuationHolder(holder: ActionContinuationHolder, action: () -> T): T {
  val old = currentHolder.get()
  currentHolder.set(holder)
  try {
    return action()
  } finally {
    currentHolder.set(old)
  }
}
