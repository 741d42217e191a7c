// Stand-in for the host client's ActionCallStrategy: where an IDE action runs when the backend also knows it.
package com.jetbrains.rdclient.actions

enum class ActionCallStrategy {
  FrontendOnly,
  FrontendFirst,
  BackendFirst,
  BackendOnly,
  /** The front end runs it at once, and the backend checks afterwards that it came out as it would have. */
  FrontendSpeculativeWithBackendCheck;

  /** Whether the front end runs the action, alone or before or after the backend. */
  val isFrontendInvolved: Boolean get() = this != BackendOnly
}

