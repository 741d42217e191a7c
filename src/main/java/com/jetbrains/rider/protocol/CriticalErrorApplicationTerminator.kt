/*
 * Queues suspend actions that need ApplicationEx until the application has started, then runs them
 * in order on one coroutine in the application scope. The queue is unbounded, so a send fails only
 * after appClosing has closed it.
 */
package com.jetbrains.rider.protocol

import com.intellij.ide.AppLifecycleListener
import com.intellij.openapi.application.ex.ApplicationEx
import com.intellij.openapi.application.ex.ApplicationManagerEx
import com.intellij.openapi.diagnostic.Logger
import com.jetbrains.rider.coroutines.applicationScope
import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.channels.consume
import kotlinx.coroutines.launch

internal class CriticalErrorApplicationTerminator : AppLifecycleListener {
  companion object {
    private val logger = Logger.getInstance(CriticalErrorApplicationTerminator::class.java)
    private val actions = Channel<suspend (ApplicationEx) -> Unit>(Channel.UNLIMITED)

    fun invokeLaterAfterAppStarted(action: suspend (ApplicationEx) -> Unit) {
      if (!actions.trySend(action).isSuccess) {
        logger.error("Failed to schedule action after application initialized.")
      }
    }
  }

  override fun appStarted() {
    applicationScope.launch(CoroutineName("CriticalErrorApplicationTerminator")) {
      // consume cancels the channel when this loop ends, so actions sent after that fail to send.
      actions.consume {
        for (action in this) {
          val applicationEx = ApplicationManagerEx.getApplicationEx()
          if (applicationEx == null) {
            logger.error("ApplicationEx is not initialized, but there are actions to run on it.")
            continue
          }

          action(applicationEx)
        }
      }
    }
  }

  override fun appClosing() {
    // This takes out at most one pending action, which is then dropped, only to detect that work
    // was still queued.
    if (actions.tryReceive().isSuccess) {
      logger.warn("There are actions to run after application initialized, and it is terminating already.")
    }

    actions.close()
  }
}
