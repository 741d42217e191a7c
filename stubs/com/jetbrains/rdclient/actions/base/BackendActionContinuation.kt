// Stand-in for the host client's continuation of a backend action: whoever starts the action may put in the data
// context a holder, and the executor sets in it what waits for the action's end.
package com.jetbrains.rdclient.actions.base

import com.intellij.openapi.actionSystem.DataKey

class BackendActionContinuation {
  /** Suspends until the backend action ends; set by the executor. */
  @Volatile var continuation: (suspend () -> Unit)? = null
}

@JvmField val BACKEND_ACTION_CONTINUATION_KEY: DataKey<BackendActionContinuation> = DataKey.create("BackendActionContinuation")
