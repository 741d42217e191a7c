/*
 * Shows an information hint in the editor when a backend action is still running 200 ms after it
 * starts, and holds that action's interrupt callback while the hint is up. The timer listener
 * restores the caller's ClientId and defers to the UI thread with invokeLater. There it stops the
 * timer and, if the action's lifetime is still alive, stores the callback and shows the hint.
 * Terminating the lifetime clears the callback and hides all hints. hasInterruptibleAction and
 * interruptCurrentAction read the callback on the dispatch thread.
 */
package com.jetbrains.rider.actions

import com.intellij.codeInsight.hint.HintManager
import com.intellij.codeWithMe.ClientId
import com.intellij.openapi.client.ClientAppSession
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.NlsContexts
import com.intellij.util.getApplication
import com.intellij.util.ui.TimerUtil
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.lifetime.isAlive
import com.jetbrains.rdclient.client.getFrontendProjectSession
import java.awt.event.ActionEvent
import javax.swing.Timer
import kotlin.jvm.internal.Ref

/**
 * Shows hints for long-running backend actions and handles user-requested action interruption.
 */
class InterruptibleBackendActionHost {

  /**
   * Set in showHint and cleared when the action's lifetime terminates; a later action's hint
   * replaces it.
   */
  private var currentActionInterruptCallback: (() -> Unit)? = null

  fun showLongExecutionTooltip(lifetime: Lifetime, editor: Editor?, @NlsContexts.HintText text: String, terminateCallback: () -> Unit) {
    // Without an editor there is nowhere to show a hint, so no timer starts and no interrupt
    // callback is registered.
    if (editor == null) return
    // When the timer fires, the hint is displayed
    val ref = Ref.ObjectRef<Timer>()
    // Captured now because the timer fires later on the Swing thread, where the current ClientId
    // may differ.
    val clientId = ClientId.current

    ref.element = TimerUtil.createNamedTimer("Hint timeout", 200) {
      onHintTimeout(clientId, ref, lifetime, this, terminateCallback, editor, text, it)
    }
    ref.element.start()
  }

  fun hasInterruptibleAction(): Boolean {
    getApplication().assertIsDispatchThread()
    return currentActionInterruptCallback != null
  }

  fun interruptCurrentAction() {
    getApplication().assertIsDispatchThread()
    currentActionInterruptCallback?.invoke()
  }

  companion object {
    fun getInstance(session: ClientAppSession): InterruptibleBackendActionHost {
      return session.getService(InterruptibleBackendActionHost::class.java)
        ?: throw IllegalStateException("Service ${InterruptibleBackendActionHost::class.java} not found in container $session")
    }

    @Deprecated("Use an overload with client app session")
    fun getInstance(project: Project): InterruptibleBackendActionHost {
      return getInstance(project.getFrontendProjectSession().appSession)
    }

    private fun onHintTimeout(clientId: ClientId,
                              ref: Ref.ObjectRef<Timer>,
                              lifetime: Lifetime,
                              container: InterruptibleBackendActionHost,
                              callback: () -> Unit,
                              editor: Editor,
                              text: String,
                              e: ActionEvent) {
      ClientId.withClientId(clientId) {
        scheduleHint(ref, lifetime, container, callback, editor, text, clientId)
      }
    }

    private fun scheduleHint(ref: Ref.ObjectRef<Timer>,
                             lifetime: Lifetime,
                             container: InterruptibleBackendActionHost,
                             callback: () -> Unit,
                             editor: Editor,
                             text: String,
                             clientId: ClientId) {
      getApplication().invokeLater {
        showHint(ref, lifetime, container, callback, editor, text, clientId)
      }
    }

    private fun showHint(ref: Ref.ObjectRef<Timer>,
                         lifetime: Lifetime,
                         container: InterruptibleBackendActionHost,
                         callback: () -> Unit,
                         editor: Editor,
                         text: String,
                         clientId: ClientId) {
      // A Swing timer repeats by default, so it is stopped here to show the hint only once.
      ref.element?.stop()
      // If the action already finished before the hint was due, nothing is shown and no callback
      // is stored.
      if (lifetime.isAlive) {
        val hintManager = HintManager.getInstance()
        container.currentActionInterruptCallback = callback
        hintManager.showInformationHint(editor, text)
        // Ties cleanup to the action's lifetime so the callback does not outlive the action it
        // interrupts.
        lifetime.onTermination {
          hideHintOnTermination(clientId, container, hintManager)
        }
      }
    }

    private fun hideHintOnTermination(clientId: ClientId, container: InterruptibleBackendActionHost, hintManager: HintManager) {
      // Termination can run outside the original client context, so the captured ClientId is
      // restored before hiding hints.
      ClientId.withClientId(clientId) {
        clearInterruptAndHideHints(container, hintManager)
      }
    }

    private fun clearInterruptAndHideHints(container: InterruptibleBackendActionHost, hintManager: HintManager) {
      container.currentActionInterruptCallback = null
      // This hides every hint in the hint manager, not only the long-execution one.
      hintManager.hideAllHints()
    }
  }
}
