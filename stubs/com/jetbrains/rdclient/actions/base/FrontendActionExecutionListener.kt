// Stand-in for the host client's listener of actions the front end has the backend run; told on the application's message bus.
package com.jetbrains.rdclient.actions.base

import com.intellij.util.messages.Topic

interface FrontendActionExecutionListener {
  /** The backend is about to run the actions with these ids for the front end. */
  fun beforeActionExecutedOnBackend(frontendActionIds: List<String>) {}

  companion object {
    @JvmField
    val TOPIC: Topic<FrontendActionExecutionListener> = Topic(FrontendActionExecutionListener::class.java)
  }
}
