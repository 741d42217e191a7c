/*
 * Refreshes the presentation of every open editor whenever the workspace model reports that
 * entities were added, removed or updated. The three signals only push a token into a shared flow,
 * and only while the service lifetime lasts. A coroutine in the given scope waits 200 ms for the
 * signals to quiet down, then runs the refresh on the EDT, so a burst of model changes leads to a
 * single pass.
 */
package com.jetbrains.rider.projectView.workspace.impl

import com.intellij.openapi.application.EDT
import com.intellij.openapi.fileEditor.ex.FileEditorManagerEx
import com.intellij.openapi.project.Project
import com.jetbrains.rd.platform.util.idea.LifetimedService
import com.jetbrains.rider.projectView.workspace.WorkspaceModelEvents
import kotlin.time.Duration.Companion.milliseconds
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.debounce
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class WorkspaceEditorsUpdater(private val project: Project, scope: CoroutineScope) : LifetimedService() {

    /**
     * With replay 1 and DROP_OLDEST, tryEmit never suspends or fails and at most one pending token
     * is kept.
     */
    private val flow = MutableSharedFlow<Unit>(replay = 1, onBufferOverflow = BufferOverflow.DROP_OLDEST)

    init {

        scope.launch {
            // collectLatest cancels a refresh that is still waiting or running when a newer token
            // arrives.
            flow.debounce(200.milliseconds).collectLatest {
                withContext(Dispatchers.EDT) {
                    updateEditorPresentations()
                }
            }
        }

        val workspaceModelEvents = WorkspaceModelEvents.getInstance(project)

        workspaceModelEvents.addSignal.advise(serviceLifetime) {
            flow.tryEmit(Unit)
        }

        workspaceModelEvents.removeSignal.advise(serviceLifetime) {
            flow.tryEmit(Unit)
        }

        workspaceModelEvents.updateSignal.advise(serviceLifetime) {
            flow.tryEmit(Unit)
        }

    }

    internal fun updateEditorPresentations() {
        // A delayed run can arrive after the project has been disposed, so it stops early in that
        // case.
        if (project.isDisposed) return
        val fileEditorManager = FileEditorManagerEx.getInstanceEx(project)
        val files = fileEditorManager.openFiles
        files.forEach {
            fileEditorManager.updateFilePresentation(it)
        }
    }

}
