/*
 * An always-enabled action that, when performed, logs and hands the triggering AWT input event
 * back to the IDE event queue's default dispatch so it is processed normally after frontend and
 * backend actions found no match.
 */
package com.jetbrains.rider.actions

import com.intellij.ide.IdeEventQueue
import com.intellij.openapi.actionSystem.ActionUpdateThread
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.diagnostic.thisLogger
import java.awt.event.InputEvent

/**
 * Re-dispatches the AWT input event when neither frontend nor backend actions matched it.
 */
class RiderAWTEventPostResponseProcessorAction : AnAction() {
    companion object {
        const val ID = "RiderProcessAWTEvents"
    }

    override fun getActionUpdateThread(): ActionUpdateThread = ActionUpdateThread.EDT

    override fun update(e: AnActionEvent) {
        // Enabled and visible in every context, so whoever invokes it decides when it runs.
        e.presentation.setEnabledAndVisible(true)
    }

    override fun actionPerformed(e: AnActionEvent) {
        // Without an input event there is nothing to re-dispatch, so the action returns silently.
        val inputEvent: InputEvent = e.inputEvent ?: return
        thisLogger().info("Redispatching AWT event after frontend and backend actions evaluation, but none was matched")
        IdeEventQueue.getInstance().defaultDispatchEvent(inputEvent)
    }
}
